package org.dorvitor.ext.system.representation.impl;

import org.dorvitor.urii.IMetaRepresentation;

/**
 * The items of one deployed module.
 */
public class RepSingleModule
    {
    /**
     * One item: a component and its metadata.
     */
    public static class HashedItem
        {
        public final Object mRef;
        /**
         * May be null, as for a representation class registered without metadata.
         */
        public final IMetaRepresentation mMeta;

        public HashedItem(Object aRef, IMetaRepresentation aMeta)
            {
            mRef = aRef;
            mMeta = aMeta;
            }
        }
    }
