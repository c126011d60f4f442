// Stands in for the Dorvitor kernel: holds the configuration and tells its listeners of a change,
// serves representations by identifier and issues requests to accessors.
package org.dorvitor.layer0.nkf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class Kernel
    {
    private IConfiguration mConfiguration;
    private final List<IConfigurationListener> mListeners = new CopyOnWriteArrayList<IConfigurationListener>();
    private final Map<String,Object> mServed = new HashMap<String,Object>();

    public Kernel(IConfiguration aConfiguration)
        {
        mConfiguration = aConfiguration;
        }

    public IConfiguration getConfiguration()
        {
        return mConfiguration;
        }

    public void addConfigurationListener(IConfigurationListener aListener)
        {
        mListeners.add(aListener);
        }

    public void removeConfigurationListener(IConfigurationListener aListener)
        {
        mListeners.remove(aListener);
        }

    public void serve(String aIdentifier, Object aRepresentation)
        {
        mServed.put(aIdentifier, aRepresentation);
        }

    Object resolve(String aIdentifier) throws Exception
        {
        Object representation = mServed.get(aIdentifier);
        if (representation == null)
            {
            throw new IllegalArgumentException("Nothing resolves " + aIdentifier);
            }
        return representation;
        }

    /**
     * Issues a request with these arguments to the accessor and gives its response.
     */
    public Object request(StandardAccessorImpl aAccessor, Map<String,String> aArguments) throws Exception
        {
        NKFRequestContext context = new NKFRequestContext(this, aArguments);
        aAccessor.onSource(context);
        return context.mResponse;
        }
    }
