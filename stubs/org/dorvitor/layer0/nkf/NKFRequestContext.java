// Stands in for the Dorvitor kernel: the context of one request, with its arguments, what it
// sources from the kernel, counted and through the cache, and its response.
package org.dorvitor.layer0.nkf;

import com.ten60.dorvitor.cache.se.representation2.ConcurrentCache;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

import org.dorvitor.scheduler.RootState;

public class NKFRequestContext implements INKFRequestContext
    {
    private final Kernel mKernel;
    private final NKFRequest mRequest;
    Object mResponse;

    public NKFRequestContext(Kernel aKernel, Map<String,String> aArguments)
        {
        mKernel = aKernel;
        mRequest = new NKFRequest(aArguments);
        }

    @Override
    public Object source(String aIdentifier, Class aRepresentation) throws Exception
        {
        RootState.countRequest();
        ConcurrentCache cache = ConcurrentCache.getInstance();
        Object representation = cache.get(aIdentifier);
        if (representation == null)
            {
            representation = mKernel.resolve(aIdentifier);
            cache.put(aIdentifier, representation);
            }
        return aRepresentation.cast(representation);
        }

    @Override
    public NKFRequest getThisRequest()
        {
        return mRequest;
        }

    @Override
    public void createResponseFrom(Object aResponse)
        {
        mResponse = aResponse;
        }

    @Override
    public KernelContext getKernelContext()
        {
        return new KernelContext(mKernel);
        }

    /**
     * The texts come from the module's message file, messages.properties at the root of its
     * resources.
     */
    @Override
    public void logFormatted(int aLevel, String aKey, Object[] aArguments)
        {
        logRaw(aLevel, MessageFormat.format(ResourceBundle.getBundle("messages").getString(aKey), aArguments));
        }

    @Override
    public void logRaw(int aLevel, String aText)
        {
        System.out.println("[log " + aLevel + "] " + aText);
        }
    }
