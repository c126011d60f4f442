// Stands in for the Dorvitor kernel: an endpoint with state.
package org.dorvitor.layer0.meta;

import org.dorvitor.request.IRequestResponseFields;

public interface IEndpointStateMeta
    {
    IRequestResponseFields getState();
    }
