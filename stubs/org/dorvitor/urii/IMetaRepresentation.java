// Stands in for the Dorvitor kernel: metadata.
package org.dorvitor.urii;

import org.dorvitor.request.IRequestResponseFields;

public interface IMetaRepresentation
    {
    IRequestResponseFields getAdditionalFields();
    }
