// Stands in for the Dorvitor kernel: the kernel's configuration.
package org.dorvitor.container.config;

public interface IConfiguration
    {
    long getLong(String aName, long aDefault);

    int getInt(String aName, int aDefault);

    String getString(String aName);

    boolean getBoolean(String aName, boolean aDefault);
    }
