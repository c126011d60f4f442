// Stands in for the Dorvitor kernel: what a request context knows of the kernel.
package org.dorvitor.layer0.nkf;

public class KernelContext
    {
    private final Kernel mKernel;

    public KernelContext(Kernel aKernel)
        {
        mKernel = aKernel;
        }

    public Kernel getKernel()
        {
        return mKernel;
        }
    }
