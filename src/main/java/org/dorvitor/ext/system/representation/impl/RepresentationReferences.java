/*
 * Builds a reverse index from representation hashes to the hashes of the endpoints that declare
 * them. For each space listed in the hierarchy, every non-delegated element with an identifier is
 * looked up as spaceHash/id. When its metadata is endpoint metadata, each response class and each
 * argument's required class is mapped to a hash through hashForClass, and the element hash is
 * recorded under that hash. The index is built once in the constructor and only read afterwards.
 */
package org.dorvitor.ext.system.representation.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.util.MultiMap;

public class RepresentationReferences
    {

    /**
     * Only representations referenced by at least one endpoint have an entry.
     */
    private final Map<String,String[]> mInstancesOfRep;
    
    /**
     * This creates a map of all endpoints with declarations of representations.  
     * 
     * @param aModules
     * @throws Exception
     */
    public RepresentationReferences(IRepDeployedModules aModules) throws Exception
        {
        Object[] spaceHashes = aModules.getHierarchy().getValues("/modules/module//spaces/space/hash");
        //most reps are referenced by 1 or a few endpoints, just waste a bit of memory on big ones
        MultiMap instances = new MultiMap(128,4);

        for (Object h : spaceHashes)
            {
            String spaceHash = (String)h;
            ISpaceMeta sm = (ISpaceMeta)aModules.metadataForHash(spaceHash);
            ISpaceElements elements = sm.getElements();
            for (int i = 0; i < elements.size(); i++)
                {
                // Elements with a delegated space are skipped, as are elements without an
                // identifier, because the element hash is built from the identifier.
                if (elements.getDelegatedSpace(i) == null)
                    {
                    IIdentifier id = elements.getIdentifier(i);
                    if (id != null)
                        {
                        // For example, space hash "s1" and identifier "ep" give "s1/ep", which
                        // metadataForHash resolves through its "s1" prefix.
                        String elementHash = spaceHash+"/"+id.toString();
                        IMetaRepresentation em = aModules.metadataForHash(elementHash);
                        if (em instanceof IEndpointMeta)
                            {
                            IEndpointMeta epm = (IEndpointMeta)em;
                            Class[] reps = epm.getResponseClasses();
                            if (reps != null)
                                {
                                for (Class c : reps)
                                    {
                                    // Classes that hashForClass cannot map, either directly or
                                    // through their interfaces, are skipped.
                                    String repHash = aModules.hashForClass(c);
                                    if (repHash != null)
                                        {
                                        instances.put(repHash,elementHash);
                                        }
                                    }
                                }
                            // Argument requirements are recorded under the same element hash as
                            // responses, so an endpoint appears under a representation whether it
                            // returns it or requires it.
                            for (IEndpointArgumentMeta epam : epm.getArguments())
                                {
                                reps = epam.getRequiredRepresentations();
                                if (reps != null)
                                    {
                                    for (Class c : reps)
                                        {
                                        String repHash = aModules.hashForClass(c);
                                        if (repHash != null)
                                            {
                                            instances.put(repHash,elementHash);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        mInstancesOfRep = new HashMap<String,String[]>();
        Iterator i = instances.keyIterator();
        while (i.hasNext())
            {
            String repHash = (String)i.next();
            List eps = instances.get(repHash);
            if (eps.size() > 0)
                {
                String[] epArray = new String[eps.size()];
                eps.toArray(epArray);
                mInstancesOfRep.put(repHash,epArray);
                }
            }
        }
    
    /**
     * Returns null, not an empty array, for a representation hash that no endpoint references, so
     * callers must check the result.
     */
    public String[] getReferencesTo(String aRepresentationHash)
        {
        return mInstancesOfRep.get(aRepresentationHash);
        }
    
    
    }
