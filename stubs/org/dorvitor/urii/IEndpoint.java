// Stands in for the Dorvitor kernel: an endpoint.
package org.dorvitor.urii;

public interface IEndpoint
    {
    }
