// Stands in for the Dorvitor kernel: the metadata of an endpoint's argument.
package org.dorvitor.layer0.meta;

public interface IEndpointArgumentMeta
    {
    Class[] getRequiredRepresentations();
    }
