// Stands in for the Dorvitor kernel: the base of a transport, which the kernel commissions.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardTransportImpl
    {
    private INKFRequestContext mContext;

    public void commission(INKFRequestContext aContext) throws Exception
        {
        mContext = aContext;
        postCommission(aContext);
        }

    public void decommission() throws Exception
        {
        preDecommission(mContext);
        }

    protected abstract void postCommission(INKFRequestContext aContext) throws Exception;

    protected abstract void preDecommission(INKFRequestContext aContext) throws Exception;

    public INKFRequestContext getTransportContext()
        {
        return mContext;
        }
    }
