// Stands in for the Dorvitor kernel: its configuration, read from java.util.Properties.
package org.dorvitor.container.config;

import java.util.Properties;

public class PropertiesConfiguration implements IConfiguration
    {
    private final Properties mProperties;

    public PropertiesConfiguration(Properties aProperties)
        {
        mProperties = aProperties;
        }

    @Override
    public long getLong(String aName, long aDefault)
        {
        String value = getString(aName);
        return value == null ? aDefault : Long.parseLong(value.trim());
        }

    @Override
    public int getInt(String aName, int aDefault)
        {
        String value = getString(aName);
        return value == null ? aDefault : Integer.parseInt(value.trim());
        }

    @Override
    public String getString(String aName)
        {
        return mProperties.getProperty(aName);
        }

    @Override
    public boolean getBoolean(String aName, boolean aDefault)
        {
        String value = getString(aName);
        return value == null ? aDefault : Boolean.parseBoolean(value.trim());
        }
    }
