// Stands in for the Dorvitor kernel: the metadata of a space element, whose additional field
// "meta" holds the user's metadata.
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IMetaRepresentation;
import org.w3c.dom.Node;

public class ElementMeta implements IMetaRepresentation
    {
    private final Object mUserMeta;

    public ElementMeta(Object aUserMeta)
        {
        mUserMeta = aUserMeta;
        }

    @Override
    public IRequestResponseFields getAdditionalFields()
        {
        return aName -> aName.equals("meta") ? mUserMeta : null;
        }

    public String toString()
        {
        return getClass().getSimpleName() + (mUserMeta instanceof Node ? " " + ((Node)mUserMeta).getTextContent() : "");
        }
    }
