// Stands in for the Dorvitor kernel: a deployed space, with its identifier, version and elements.
// Here a space is its own metadata.
package org.dorvitor.layer0.meta.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.Version;

public class Space implements ISpaceWithIdentity, ISpaceMeta, ISpaceElements
    {
    private final IIdentifier mIdentifier;
    private final Version mVersion;
    private final List<IIdentifier> mElementIdentifiers = new ArrayList<IIdentifier>();
    private final List<IEndpoint> mEndpoints = new ArrayList<IEndpoint>();
    private final List<ISpace> mDelegatedSpaces = new ArrayList<ISpace>();
    private final List<IMetaRepresentation> mElementMetas = new ArrayList<IMetaRepresentation>();

    public Space(String aIdentifier, String aVersion)
        {
        mIdentifier = new Identifier(aIdentifier);
        mVersion = new Version(aVersion);
        }

    /**
     * Adds an element; aDelegatedSpace is null for an element of the space's own.
     */
    public Space add(String aIdentifier, IEndpoint aEndpoint, ISpace aDelegatedSpace, IMetaRepresentation aMeta)
        {
        mElementIdentifiers.add(new Identifier(aIdentifier));
        mEndpoints.add(aEndpoint);
        mDelegatedSpaces.add(aDelegatedSpace);
        mElementMetas.add(aMeta);
        return this;
        }

    public IMetaRepresentation getElementMeta(int aIndex)
        {
        return mElementMetas.get(aIndex);
        }

    @Override
    public IIdentifier getIdentifier()
        {
        return mIdentifier;
        }

    @Override
    public Version getVersion()
        {
        return mVersion;
        }

    @Override
    public ISpaceElements getElements()
        {
        return this;
        }

    @Override
    public IRequestResponseFields getAdditionalFields()
        {
        return aName -> null;
        }

    @Override
    public int size()
        {
        return mEndpoints.size();
        }

    @Override
    public IIdentifier getIdentifier(int aIndex)
        {
        return mElementIdentifiers.get(aIndex);
        }

    @Override
    public IEndpoint getPhysicalEndpoint(int aIndex)
        {
        return mEndpoints.get(aIndex);
        }

    @Override
    public ISpace getDelegatedSpace(int aIndex)
        {
        return mDelegatedSpaces.get(aIndex);
        }

    @Override
    public boolean isDelegated(int aIndex)
        {
        return mDelegatedSpaces.get(aIndex) != null;
        }

    public String toString()
        {
        return mIdentifier + " " + mVersion;
        }

    private record Identifier(String mText) implements IIdentifier
        {
        public String toString()
            {
            return mText;
            }
        }
    }
