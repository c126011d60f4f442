// Stands in for the Dorvitor kernel: an identifier, given by its toString.
package org.dorvitor.urii;

public interface IIdentifier
    {
    }
