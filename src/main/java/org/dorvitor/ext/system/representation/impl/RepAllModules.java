/*
 * Read-only index over deployed modules that resolves hashes to components or metadata and back.
 * Items are grouped per module, keyed by the part of the hash before its first slash. Each entry
 * is either a HashedItem holding both a reference and metadata, or a bare value treated as
 * metadata. Reverse lookups share one object-keyed map, and hashForClass also searches interfaces
 * when a class has no direct entry.
 */
package org.dorvitor.ext.system.representation.impl;

import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

public class RepAllModules implements IRepDeployedModules
    {
    private IHDSNode mHierarchy;
    /**
     * The outer key is the module hash; the inner map is keyed by full hashes within that module.
     */
    private Map<String,Map<String,Object>> mItems;
    private Map<Object,String> mHashForRef;
    private Map<String,String> mHashForElement;

    
    public RepAllModules(IHDSNode aHierarchy,
                         Map<String,Map<String,Object>> aItems,
                         Map<Object,String> aHashForRef,
                         Map<String,String> aHashForElement)
        {
        mHierarchy = aHierarchy;
        mItems = aItems;
        mHashForRef = aHashForRef;
        mHashForElement = aHashForElement;
        }
    
    @Override
    public IHDSNode getHierarchy()
        {
        return mHierarchy;
        }

    private Object getItem(String aHash, boolean aMeta)
        {
        Object result = null;

        String moduleHash;
        // For "m1/space/x" the module key is "m1"; a hash with no slash is itself a module key.
        int i = aHash.indexOf('/');
        if (i >= 0)
            {
            moduleHash = aHash.substring(0, i);
            }
        else
            {
            moduleHash = aHash;
            }
        Map<String,Object> moduleItems = mItems.get(moduleHash);
        if (moduleItems != null)
            {
            result = moduleItems.get(aHash);
            // A HashedItem yields its meta or its ref part. Any other stored value counts only as
            // metadata, so componentForHash returns null for it. Both lookups return null when the
            // module is unknown.
            if (result instanceof RepSingleModule.HashedItem)
                {
                RepSingleModule.HashedItem hi = (RepSingleModule.HashedItem)result;
                result = aMeta ? hi.mMeta : hi.mRef;
                }
            else
                {
                if (!aMeta)
                    {
                    result = null;
                    }
                }
            }
        return result;
        }

    @Override
    public Object componentForHash(String aHash)
        {
        return getItem(aHash, false);
        }

    @Override
    public IMetaRepresentation metadataForHash(String aHash)
        {
        return (IMetaRepresentation)getItem(aHash, true);
        }

    @Override
    public String hashForClass(Class aClass)
        {
        // A direct entry wins; otherwise the loop walks the class and each superclass, checking
        // only the interfaces each one declares directly.
        String hash = mHashForRef.get(aClass);
        if (hash == null)
            {
            Class foundInterface = null;
            Class c = aClass;
            while (c != null)
                {
                Class[] interfaces = c.getInterfaces();
                for (int i = 0; i < interfaces.length; i++)
                    {
                    Class interf = interfaces[i];
                    String interfaceHash = mHashForRef.get(interf);
                    if (interfaceHash != null)
                        {
                        if (hash == null)
                            {
                            hash = interfaceHash;
                            foundInterface = interf;
                            }
                        else
                            {
                            //prefer the more specific interface
                            if (foundInterface.isAssignableFrom(interf))
                                {
                                // If B extends A and both are mapped, finding A first and then B
                                // replaces A with B. An unrelated later interface never replaces
                                // an earlier match.
                                hash = interfaceHash;
                                foundInterface = interf;
                                }
                            }
                        }
                    }
                c = c.getSuperclass();
                }
            }
        return hash;
        }

    @Override
    public String hashForComponent(Object aComponent)
        {
        // Components, classes and metadata share mHashForRef, so each lookup depends on the key
        // objects' equals and hashCode.
        return mHashForRef.get(aComponent);
        }

    @Override
    public String hashForMetadata(IMetaRepresentation aMeta)
        {
        return mHashForRef.get(aMeta);
        }

    @Override
    public String hashForSpaceElement(String aSpaceElementId)
        {
        return mHashForElement.get(aSpaceElementId);
        }

    public String toString()
        {
        return mHierarchy.toString();
        }
    }
