// Stands in for the Dorvitor kernel: holds the configuration and tells its listeners of a change.
package org.dorvitor.layer0.nkf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;

public class Kernel
    {
    private IConfiguration mConfiguration;
    private final List<IConfigurationListener> mListeners = new CopyOnWriteArrayList<IConfigurationListener>();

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
    }
