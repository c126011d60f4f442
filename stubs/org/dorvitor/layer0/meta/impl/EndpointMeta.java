// Stands in for the Dorvitor kernel: the metadata of an endpoint, with the representations it
// responds with and those each argument requires.
package org.dorvitor.layer0.meta.impl;

import java.util.Arrays;

import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;

public class EndpointMeta extends ElementMeta implements IEndpointMeta
    {
    private final Class[] mResponseClasses;
    private final IEndpointArgumentMeta[] mArguments;

    /**
     * One argument for each of aArgumentRepresentations, requiring that representation.
     */
    public EndpointMeta(Object aUserMeta, Class[] aResponseClasses, Class... aArgumentRepresentations)
        {
        super(aUserMeta);
        mResponseClasses = aResponseClasses;
        mArguments = Arrays.stream(aArgumentRepresentations)
            .map(c -> (IEndpointArgumentMeta)() -> new Class[] { c })
            .toArray(IEndpointArgumentMeta[]::new);
        }

    @Override
    public Class[] getResponseClasses()
        {
        return mResponseClasses;
        }

    @Override
    public IEndpointArgumentMeta[] getArguments()
        {
        return mArguments;
        }
    }
