// Stands in for the Dorvitor kernel: its module manager, which records the modules added and the
// run levels set, and completes a sync on each run level set.
package org.dorvitor.layer0.boot;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleManager
    {
    private static ModuleManager sSingleton = new ModuleManager();
    private final Map<URI,Integer> mModules = new LinkedHashMap<URI,Integer>();
    private final List<Integer> mRunLevels = new ArrayList<Integer>();
    private IModuleManagerSyncListener mSyncListener;

    /**
     * The kernel's boot creates its module manager, which becomes the singleton.
     */
    public ModuleManager()
        {
        sSingleton = this;
        }

    public static ModuleManager getSingleton()
        {
        return sSingleton;
        }

    /**
     * One listener at a time; null unregisters it.
     */
    public void registerSyncListener(IModuleManagerSyncListener aListener)
        {
        mSyncListener = aListener;
        }

    public void addModule(URI aModule, int aRunLevel)
        {
        mModules.put(aModule, aRunLevel);
        }

    /**
     * -1 runs all levels.
     */
    public void setRunLevel(int aRunLevel)
        {
        mRunLevels.add(aRunLevel);
        if (mSyncListener != null)
            {
            mSyncListener.syncComplete();
            }
        }
    
    public Map<URI,Integer> getModules()
        {
        return mModules;
        }

    public List<Integer> getRunLevels()
        {
        return mRunLevels;
        }
    }
