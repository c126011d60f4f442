// Stands in for the Dorvitor kernel: the base of an accessor, an endpoint that the kernel sources.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardAccessorImpl
    {
    private boolean mThreadSafe;
    private Class mSourceRepresentation;

    protected void declareThreadSafe()
        {
        mThreadSafe = true;
        }

    protected void declareSourceRepresentation(Class aRepresentation)
        {
        mSourceRepresentation = aRepresentation;
        }

    public abstract void onSource(INKFRequestContext aContext) throws Exception;
    }
