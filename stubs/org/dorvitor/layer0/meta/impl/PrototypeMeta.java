// Stands in for the Dorvitor kernel: the metadata of a prototype, with its implementation class.
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IPrototypeMeta;

public class PrototypeMeta extends ElementMeta implements IPrototypeMeta
    {
    private final Class mImplementation;

    public PrototypeMeta(Object aUserMeta, Class aImplementation)
        {
        super(aUserMeta);
        mImplementation = aImplementation;
        }

    @Override
    public Class getImplementation()
        {
        return mImplementation;
        }
    }
