// Stands in for the Dorvitor kernel: told when the kernel's configuration changes.
package org.dorvitor.container.config;

public interface IConfigurationListener
    {
    void configurationChanged(IConfiguration aConfiguration);
    }
