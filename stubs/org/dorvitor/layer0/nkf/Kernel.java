// Stands in for the Dorvitor kernel: holds the configuration and tells its listeners of a change,
// serves representations by identifier and file: XML as HDS, and issues requests to accessors.
package org.dorvitor.layer0.nkf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Kernel
    {
    private IConfiguration mConfiguration;
    private final List<IConfigurationListener> mListeners = new CopyOnWriteArrayList<IConfigurationListener>();
    private final Map<String,Object> mServed = new HashMap<String,Object>();

    public Kernel(IConfiguration aConfiguration)
        {
        mConfiguration = aConfiguration;
        }

    public IConfiguration getConfiguration()
        {
        return mConfiguration;
        }

    public void setConfiguration(IConfiguration aConfiguration)
        {
        mConfiguration = aConfiguration;
        for (IConfigurationListener listener : mListeners)
            {
            listener.configurationChanged(aConfiguration);
            }
        }

    public void addConfigurationListener(IConfigurationListener aListener)
        {
        mListeners.add(aListener);
        }

    public void removeConfigurationListener(IConfigurationListener aListener)
        {
        mListeners.remove(aListener);
        }

    public void serve(String aIdentifier, Object aRepresentation)
        {
        mServed.put(aIdentifier, aRepresentation);
        }

    Object resolve(String aIdentifier) throws Exception
        {
        if (aIdentifier.startsWith("file:"))
            {
            HDSNode root = new HDSNode(null, null);
            toHDS(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aIdentifier).getDocumentElement(), root);
            return root;
            }
        Object representation = mServed.get(aIdentifier);
        if (representation == null)
            {
            throw new IllegalArgumentException("Nothing resolves " + aIdentifier);
            }
        return representation;
        }

    /**
     * An element becomes a node, valued with its text; an attribute a child named "@name".
     */
    private static void toHDS(Element aElement, HDSNode aParent)
        {
        StringBuilder text = new StringBuilder();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling())
            {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                text.append(child.getNodeValue());
                }
            }
        String value = text.toString().trim();
        HDSNode node = aParent.add(new HDSNode(aElement.getTagName(), value.isEmpty() ? null : value));
        for (int i = 0; i < aElement.getAttributes().getLength(); i++)
            {
            Attr attribute = (Attr)aElement.getAttributes().item(i);
            node.add(new HDSNode("@" + attribute.getName(), attribute.getValue()));
            }
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling())
            {
            if (child instanceof Element)
                {
                toHDS((Element)child, node);
                }
            }
        }

    /**
     * Issues a request with these arguments to the accessor and gives its response.
     */
    public Object request(StandardAccessorImpl aAccessor, Map<String,String> aArguments) throws Exception
        {
        NKFRequestContext context = new NKFRequestContext(this, aArguments);
        aAccessor.onSource(context);
        return context.mResponse;
        }
    }
