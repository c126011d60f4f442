// Stands in for the Dorvitor kernel: told when the module manager completes a sync.
package org.dorvitor.layer0.boot;

public interface IModuleManagerSyncListener
    {
    void syncComplete();
    }
