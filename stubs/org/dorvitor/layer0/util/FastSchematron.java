// Stands in for the Dorvitor kernel: its schematron validator, whose cache the kernel persists.
package org.dorvitor.layer0.util;

public class FastSchematron
    {
    public static void saveValidationCache()
        {
        // no validator runs in the stand-in, so there is no cache to save
        }
    }
