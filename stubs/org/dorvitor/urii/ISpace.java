// Stands in for the Dorvitor kernel: a space.
package org.dorvitor.urii;

public interface ISpace
    {
    }
