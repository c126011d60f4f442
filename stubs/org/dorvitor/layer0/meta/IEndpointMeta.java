// Stands in for the Dorvitor kernel: the metadata of an endpoint.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface IEndpointMeta extends IMetaRepresentation
    {
    Class[] getResponseClasses();

    IEndpointArgumentMeta[] getArguments();
    }
