package org.dorvitor.ext.system.representation.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.util.MultiMap;

/**
 * Index built once from a deployed-modules snapshot. It maps each prototype's implementation class
 * to the prototype's element hash, and each prototype hash to the hashes of live endpoints of that
 * class.
 */
public class ProtoMap
    {
    private final Map<Class,String> mPrototypesForClass;
    private final Map<String,String[]> mInstancesOfProto;
    private static final String[] sNoInstances = new String[0];
    
    public ProtoMap(IRepDeployedModules aDeployedModules)
        {
        /*
         * Discover which active components are prototypes...
         * 
         * 1) Get all the current spaces
         *    Query the meta of this space
         *      find all the elements that are endpoints
         *        compute the element hash 
         *        query the meta of element
         *          
         */
        Map<Class,String> prototypesForClass = new HashMap<Class, String>();
        Object[] spaceHashes = aDeployedModules.getHierarchy().getValues("/modules/module//spaces/space/hash");
        for (Object h : spaceHashes)
            {
            String spaceHash = (String)h;
            ISpaceMeta sm = (ISpaceMeta)aDeployedModules.metadataForHash(spaceHash);
            ISpaceElements elements = sm.getElements();
            for (int i = 0; i < elements.size(); i++)
                {
                // Elements that delegate to another space are skipped; only a space's own
                // endpoints are checked.
                if (elements.getDelegatedSpace(i) == null)
                    {
                    IIdentifier id = elements.getIdentifier(i);
                    if (id != null)
                        {
                        // Element hashes take the form spaceHash + "/" + identifier. RepAllModules
                        // relies on this form when it splits on the first '/'.
                        String elementHash = spaceHash+"/"+id.toString();
                        IMetaRepresentation em = aDeployedModules.metadataForHash(elementHash);
                        if (em instanceof IPrototypeMeta)
                            {
                            IPrototypeMeta pm = (IPrototypeMeta)em;
                            // If two prototypes declare the same implementation class, the one
                            // found later replaces the earlier entry.
                            prototypesForClass.put(pm.getImplementation(),elementHash);
                            }
                        }
                    }
                }
            }
        mPrototypesForClass = prototypesForClass;
        /*
         * Discover which prototypes have active instances...
         * 
         * 1) Get all current spaces
         *    Query meta of the space
         *      get all space elements
         *        get the class
         *          if the class is a known prototype, record the endpoint hash
         */
        MultiMap instances = new MultiMap(128,4);
        
        //consecutive elements often share the same physical endpoint,
        //so skip runs of the same endpoint to cut down calls to hashForComponent
        IEndpoint lastPhysicalEp = null;

        for (Object h : spaceHashes)
            {
            String spaceHash = (String)h;
            ISpaceMeta sm = (ISpaceMeta)aDeployedModules.metadataForHash(spaceHash);
            ISpaceElements elements = sm.getElements();
            for (int i = 0; i < elements.size(); i++)
                {
                IEndpoint physicalEp = elements.getPhysicalEndpoint(i);
                // Only the immediately preceding element is compared, and lastPhysicalEp carries
                // over between spaces. An endpoint that reappears later, not adjacent, is looked
                // up and put again.
                if (physicalEp != lastPhysicalEp)
                    {
                    Class impl = physicalEp.getClass();
                    // Matching is on the exact runtime class, so subclasses of a prototype
                    // implementation are not counted.
                    if (prototypesForClass.containsKey(impl))
                        {
                        String hash = aDeployedModules.hashForComponent(physicalEp);
                        instances.put(impl, hash);
                        }

                    }
                lastPhysicalEp = physicalEp;
                }   
            }
        mInstancesOfProto = new HashMap<String,String[]>();
        for (Map.Entry<Class,String> entry : prototypesForClass.entrySet())
            {
            String hash = entry.getValue();
            List eps = instances.get(entry.getKey());
            // Prototypes with no instances get no entry here. getEndpointInstancesOf then returns
            // the shared empty array.
            if (eps.size() > 0)
                {
                String[] epArray = new String[eps.size()];
                eps.toArray(epArray);
                mInstancesOfProto.put(hash,epArray);
                }
            }

        }
    
    /**
     * Exact class lookup; returns null for any class that is not a prototype implementation.
     */
    public String getPrototypeHashFor(Class aEndpointClass)
        {
        return mPrototypesForClass.get(aEndpointClass);
        }
    
    /**
     * Never returns null. An unknown or instance-free prototype gives the shared zero-length
     * array.
     */
    public String[] getEndpointInstancesOf(String aPrototypeHash)
        {
        String[] result = mInstancesOfProto.get(aPrototypeHash);
        if (result == null)
            {
            result = sNoInstances;
            }
        return result;
        }
    
    }
