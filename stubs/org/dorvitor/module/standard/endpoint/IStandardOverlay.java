// Stands in for the Dorvitor kernel: an overlay, an endpoint that wraps a space.
package org.dorvitor.module.standard.endpoint;

public interface IStandardOverlay
    {
    }
