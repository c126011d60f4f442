// Stands in for the Dorvitor kernel: the elements of a space, by index.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

public interface ISpaceElements
    {
    int size();

    IIdentifier getIdentifier(int aIndex);

    IEndpoint getPhysicalEndpoint(int aIndex);

    /**
     * The space an element delegates to, or null for the space's own elements.
     */
    ISpace getDelegatedSpace(int aIndex);

    boolean isDelegated(int aIndex);
    }
