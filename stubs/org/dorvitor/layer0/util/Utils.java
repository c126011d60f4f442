// Stands in for the Dorvitor kernel: its utilities, here the JVM's old-generation memory pool.
package org.dorvitor.layer0.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

public class Utils
    {
    /**
     * The heap pool named old or tenured, or the first heap pool where the collector has no such
     * generation.
     */
    public static MemoryPoolMXBean getOldGen()
        {
        MemoryPoolMXBean oldGen = null;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            {
            if (pool.getType() == MemoryType.HEAP && (oldGen == null || pool.getName().matches(".*(Old|Tenured).*")))
                {
                oldGen = pool;
                }
            }
        return oldGen;
        }
    }
