/*
 * Gathers the meta descriptions declared by space elements across all deployed modules into one
 * XML document. onSource reads the module list and can narrow the spaces to a single identified
 * space and version. It then walks each space's elements and copies every Element-valued meta
 * field into a spaces/space/elements/element tree. Spaces without any qualifying element are left
 * out, and the finished document becomes the response.
 */
package org.dorvitor.ext.system.accessor;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserMetaAggregator extends StandardAccessorImpl
    {
    /**
     * Declares the accessor usable by concurrent requests and declares a DOM Document as its
     * representation.
     */
    public UserMetaAggregator()
        {
        declareThreadSafe();
        declareSourceRepresentation(Document.class);
        }

    public void onSource(INKFRequestContext aContext) throws Exception
        {
        IRepDeployedModules modules = (IRepDeployedModules) aContext.source("active:moduleList", IRepDeployedModules.class);

        // Collects every space node nested anywhere under a module's spaces entry; each node's
        // hash is used to look up the live space and its metadata.
        IHDSNodeList spaces = modules.getHierarchy().getNodes("/modules/module/spaces//space");
        Document d = XMLUtils.newDocument();

        // need to do some filtering
        boolean filterSpace = aContext.getThisRequest().argumentExists("space");
        // Only the presence of these arguments is tested here; the space and version values are
        // read where they are compared.
        boolean filterVersion = aContext.getThisRequest().argumentExists("version");
        boolean filterOriginOnly = aContext.getThisRequest().argumentExists("originonly");
        
        // Narrows the list to at most one space whose identifier equals the space argument; spaces
        // without identity never match.
        if(filterSpace)
        	{
            IHDSNode targetHDS = null;
            ISpaceWithIdentity targetSpaceWithIdentity = null;
	        //now need to query  spaces
	        for (IHDSNode space : spaces)
	            {
	            String hash = (String) space.getFirstValue("hash");
	            ISpace spaceInstance = (ISpace)modules.componentForHash(hash);
	            if(spaceInstance instanceof ISpaceWithIdentity)
	            	{
	            	ISpaceWithIdentity swi = (ISpaceWithIdentity)spaceInstance;
	            	String spaceid = swi.getIdentifier().toString();
	            	String spacearg = aContext.getThisRequest().getArgumentValue("space");
	            	if(spaceid.equals(spacearg))
	            		{
	                	// Without a version argument the highest version wins. Because the
	                	// comparison is greater-or-equal, a later node with an equal version
	                	// replaces an earlier one.
	                	if(!filterVersion)
	                    	{
	                        //replace target HDS
	                        if(targetHDS == null)
	                        	{
	                            targetHDS = space;
                                targetSpaceWithIdentity = swi;
	                        	}
	                        else
	                        	{
	                            if(swi.getVersion().isGreaterOrEqualThan(targetSpaceWithIdentity.getVersion()))
	                            	{
	                                targetHDS = space;
	                                targetSpaceWithIdentity = swi;
	                            	}
	                        	}	                    		
	                    	}
	                	else
	                		{
		                	String versionarg = aContext.getThisRequest().getArgumentValue("version");
		                	String versionid = swi.getVersion().toString();
		                	// With a version argument, the first space whose version string
		                	// matches exactly is taken and the search stops.
		                	if(versionid.equals(versionarg))
		                		{
			                    targetHDS = space;
		                		break;
		                		}
		                	}//version needs to match	                		
	            		}//correct space found	            		
	            	}//is space with version
	            }//end loop over spaces

	        // The chosen node is wrapped in a fresh tree so that the /space query returns just
	        // that node. With no match the root is a dummy node, the query returns nothing, and
	        // the result is an empty spaces element.
	        HDSBuilder b = new HDSBuilder();
	        if(targetHDS != null)
	        	{
	    		b.importNode(targetHDS);
	        	}
	        else
	        	{
	        	b.pushNode("dummy");
	        	}
	        spaces = b.getRoot().getNodes("/space");
        	}//need filtering
        
        // cursor marks the insertion point; appendChild moves it down and getParentNode moves it
        // back up, and each block below returns it to where it started.
        Node cursor = d.appendChild(d.createElement("spaces"));
        for (IHDSNode space : spaces)
            {
            String hash = (String) space.getFirstValue("hash");
            ISpace spaceInstance = (ISpace)modules.componentForHash(hash);
            boolean spaceHasIdentity = spaceInstance instanceof ISpaceWithIdentity;

            // Element metadata is looked up by the space hash, then a slash, then the element
            // identifier.
            ISpaceMeta sm = (ISpaceMeta)modules.metadataForHash(hash);
            ISpaceElements elements = sm.getElements();
            int s = elements.size();
            boolean needSpace = false;
            for(int i = 0;i<s;i++)
                {
                IIdentifier elementId = elements.getIdentifier(i);
                if(elementId != null)
                    {
                    String elementHash = hash + "/" + elementId.toString();
                    IMetaRepresentation em = modules.metadataForHash(elementHash);
                    IRequestResponseFields state = em.getAdditionalFields();
                    Object value = state.getValue("meta");

                    // An element counts only when its meta field is a DOM Element, and with
                    // originonly, elements marked as delegated are skipped as well.
                    if((!filterOriginOnly || elements.isDelegated(i)==false) && (value instanceof Element))
                        {
                        // The space header with id, hash and version is created only on the first
                        // qualifying element, so spaces with no meta do not appear. Spaces without
                        // identity use toString as their id and get an empty version.
                        if(!needSpace)
                            {
                            needSpace = true;
                            cursor = cursor.appendChild(d.createElement("space"));
                            cursor = cursor.appendChild(d.createElement("id"));
                            String spaceid = null;
                            
                            if(spaceHasIdentity)
                            	{
                            	spaceid = ((ISpaceWithIdentity)spaceInstance).getIdentifier().toString();
                            	}
                            else
                            	{
                            	spaceid = spaceInstance.toString();
                            	}
                            XMLUtils.setText((Element) cursor, spaceid);
                            cursor = cursor.getParentNode();


                            cursor = cursor.appendChild(d.createElement("hash"));
                            XMLUtils.setText((Element) cursor, hash);
                            cursor = cursor.getParentNode();
                            
                            cursor = cursor.appendChild(d.createElement("version"));
                        	if (spaceHasIdentity)
                            	{
                                XMLUtils.setText((Element) cursor, ((ISpaceWithIdentity) spaceInstance).getVersion().toString());
                            	}
                            cursor = cursor.getParentNode();

                            
                            cursor = cursor.appendChild(d.createElement("elements"));
                            }
                        // Each element entry holds its id, its full hash and a deep copy of the
                        // meta element; importNode is needed because the meta Element belongs to a
                        // different document.
                        cursor = cursor.appendChild(d.createElement("element"));
                        cursor = cursor.appendChild(d.createElement("id"));
                        XMLUtils.setText((Element) cursor, elementId.toString());
                        cursor = cursor.getParentNode();
                        cursor = cursor.appendChild(d.createElement("hash"));
                        XMLUtils.setText((Element) cursor, elementHash);
                        cursor = cursor.getParentNode();

                        cursor.appendChild(d.importNode((Element) value, true));
                        cursor = cursor.getParentNode();
                        }
                    }
                }
            // Climbs from the elements node back past the space node to the spaces root, ready for
            // the next space.
            if(needSpace)
                {
                cursor = cursor.getParentNode();
                cursor = cursor.getParentNode();
                }
            }

        aContext.createResponseFrom(d);
        }
    }
