// Stands in for the Dorvitor kernel: the metadata of a prototype.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface IPrototypeMeta extends IMetaRepresentation
    {
    Class getImplementation();
    }
