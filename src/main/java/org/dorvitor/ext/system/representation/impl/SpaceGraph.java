/*
 * Builds a directed graph of spaces from the deployed modules. An edge runs from a space to
 * another space that one of its elements delegates to, or to the state space held by an overlay
 * endpoint in it. Each edge carries the hash of the physical endpoint that makes the link. The
 * constructor fills the outbound map per space, inverts it into the inbound map, and then takes as
 * roots the spaces with no inbound edge; afterwards all of these are only read.
 */
package org.dorvitor.ext.system.representation.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.util.MultiMap;
import org.dorvitor.module.standard.endpoint.IStandardOverlay;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

public class SpaceGraph
    {
    /**
     * Keyed by source space hash. Every listed space has an entry, which is an empty array when
     * the space has no outbound edges.
     */
    private final Map<String,Edge[]> mEdgesOut = new HashMap<String, Edge[]>();
    /**
     * Keyed by target space hash. The Edge stored here holds the source space in its space field,
     * not the target.
     */
    private final Map<String,Edge[]> mEdgesIn = new HashMap<String, Edge[]>();
    /**
     * Listed spaces that are never the target of any edge, in HashSet iteration order.
     */
    private final String[] mRoots;
    
    /**
     * Populates the edge maps from the deployed modules
     * 
     * @param aDeployedModules
     */
    public SpaceGraph(IRepDeployedModules aDeployedModules)
        {
        Object[] spaceHashes = aDeployedModules.getHierarchy().getValues("/modules/module//spaces/space/hash");
        int edgeCount = 0;
        for (Object h : spaceHashes)
            {
            String spaceHash = (String)h;
            ISpaceMeta sm = (ISpaceMeta)aDeployedModules.metadataForHash(spaceHash);
            ISpaceElements elements = sm.getElements();

            ISpace lastSp = null;
            IEndpoint lastEp = null;
            // The LinkedHashSet drops duplicate edges through Edge.equals while keeping the order
            // in which the elements produced them.
            Set<Edge> edges = new LinkedHashSet<Edge>();
            for (int i = 0; i < elements.size(); i++)
                {
                ISpace sp = elements.getDelegatedSpace(i);
                IEndpoint ep = elements.getPhysicalEndpoint(i);
                if (sp != null)
                    {
                    // Consecutive elements with the same endpoint and delegated space are hashed
                    // only once. A repeat that is not adjacent is still removed by the set.
                    if ((ep != lastEp) || (sp != lastSp))
                        {
                        String epHash = aDeployedModules.hashForComponent(ep);
                        String spHash = aDeployedModules.hashForComponent(sp);                        
                        // If either side is missing from the hash index, the edge is dropped
                        // without notice.
                        if (spHash != null && epHash != null)
                            {
                            Edge edge = new Edge(epHash,spHash);
                            edges.add(edge);
                            }
                        }
                    }
                else
                    {
                    //does this element have a state space?
                    if ((ep != lastEp) && (ep instanceof IStandardOverlay) && (ep instanceof IEndpointStateMeta))
                        {
                        // Only an ISpace stored under the "space" state key produces an edge; any
                        // other value is ignored.
                        Object stateSpace = ((IEndpointStateMeta)ep).getState().getValue("space");                                
                        if (stateSpace instanceof ISpace)
                            {
                            String epHash = aDeployedModules.hashForComponent(ep);
                            String spHash = aDeployedModules.hashForComponent(stateSpace);                        
                            if (spHash != null && epHash != null)
                                {
                                Edge edge = new Edge(epHash,spHash);
                                edges.add(edge);
                                }
                            }
                        }
                    }
                // Updated for every element, including non-delegated ones, so the repeat checks
                // above apply only to adjacent runs.
                lastSp = sp;
                lastEp = ep;
                }
            Edge[] edgeArray = new Edge[edges.size()];
            edgeArray = edges.toArray(edgeArray);
            edgeCount += edgeArray.length;
            mEdgesOut.put(spaceHash,edgeArray);
            }

        //size for twice the average number of outbound edges per space
        int multiExpectancy = ((edgeCount/mEdgesOut.size())*2); 
        // Sized with one slot per space and multiExpectancy per key; for example, 10 edges over 4
        // spaces give 10/4 = 2, doubled to 4.
        MultiMap refMap = new MultiMap(mEdgesOut.size(),multiExpectancy);

        //now the edge-in map
        for (Map.Entry<String,Edge[]> entry : mEdgesOut.entrySet())
            {
            String spaceHash = entry.getKey();
            Edge[] edges = entry.getValue();
            for (Edge edge : edges)
                {
                // Inversion: an edge from s1 to s2 through endpoint e becomes Edge(e, s1), stored
                // under s2.
                Edge refEdge = new Edge(edge.mPhysicalEndpointHash,spaceHash);
                refMap.put(edge.mSpaceHash, refEdge);
                }
            }
        Iterator i = refMap.keyIterator();
        Edge[] edgeArray;
        while (i.hasNext())
            {
            String spaceHash = (String)i.next();
            List<Edge> edges = refMap.get(spaceHash);
            edgeArray = new Edge[edges.size()];
            edgeArray = edges.toArray(edgeArray);
            mEdgesIn.put(spaceHash, edgeArray);
            }
        //now find the roots
        Set<String> roots = new HashSet<String>();
        for (Object h : spaceHashes)
            {
            String spaceHash = (String)h;
            // A space that is the target of any edge, including one from itself, has an inbound
            // entry and so is not a root.
            if (!mEdgesIn.containsKey(spaceHash))
                {
                roots.add(spaceHash);
                }
            }
        mRoots = new String[roots.size()];
        roots.toArray(mRoots);
        }
    
    public Edge[] getEdgesOut(String aSpaceHash)
        {
        // Returns null for a hash that was not among the listed spaces.
        return mEdgesOut.get(aSpaceHash);
        }
    
    public Edge[] getEdgesIn(String aSpaceHash)
        {
        // Returns null for every root, because roots have no inbound entry.
        return mEdgesIn.get(aSpaceHash);
        }
    
    /**
     * Collects the distinct space fields of the edges: source spaces for an inbound array, target
     * spaces for an outbound one.
     */
    public static Set<String> getUniqueSpaceHashes(Edge[] aEdges)
        {
        Set<String> result = new HashSet<String>();
        for (Edge edge : aEdges)
            {
            result.add(edge.getSpaceHash());
            }
        return result;
        }
    
    public String[] getRoots()
        {
        return mRoots;
        }
    
    
    /**
     * Immutable pair of a physical endpoint hash and a space hash. Whether the space is the source
     * or the target depends on which map holds the edge.
     */
    public static class Edge
        {
        private final String mPhysicalEndpointHash;
        //only space needed not impl
        private final String mSpaceHash;
        
        public Edge(String aPhysicalEndpointHash, String aSpaceHash)
            {
            mSpaceHash = aSpaceHash;
            mPhysicalEndpointHash = aPhysicalEndpointHash;
            }
        
        public boolean equals(Object aOther)
            {
            if (aOther instanceof Edge)
                {
                Edge other = (Edge)aOther;
                return other.mPhysicalEndpointHash.equals(mPhysicalEndpointHash) && other.mSpaceHash.equals(mSpaceHash);
                }
            return false;
            }
        
        /**
         * Hashes on the space only. Equal edges always share that space, so this stays consistent
         * with equals, though all edges to one space fall in the same bucket.
         */
        public int hashCode()
            {
            return mSpaceHash.hashCode();
            }

        public String getPhysicalEndpointHash()
            {
            return mPhysicalEndpointHash;
            }

        public String getSpaceHash()
            {
            return mSpaceHash;
            }
        }
    }
