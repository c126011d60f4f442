// Stands in for the Dorvitor kernel: a space with an identifier and a version.
package org.dorvitor.urii;

public interface ISpaceWithIdentity extends ISpace
    {
    IIdentifier getIdentifier();

    Version getVersion();
    }
