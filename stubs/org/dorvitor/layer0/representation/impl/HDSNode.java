// Stands in for the Dorvitor kernel: a node of an HDS tree and its path lookups.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSNode implements IHDSNode
    {
    private final String mName;
    private final Object mValue;
    private HDSNode mParent;
    private final List<HDSNode> mChildren = new ArrayList<HDSNode>();

    public HDSNode(String aName, Object aValue)
        {
        mName = aName;
        mValue = aValue;
        }

    public HDSNode add(HDSNode aChild)
        {
        aChild.mParent = this;
        mChildren.add(aChild);
        return aChild;
        }

    HDSNode getParent()
        {
        return mParent;
        }

    HDSNode copy()
        {
        HDSNode copy = new HDSNode(mName, mValue);
        for (HDSNode child : mChildren)
            {
            copy.add(child.copy());
            }
        return copy;
        }

    @Override
    public Object getValue()
        {
        return mValue;
        }

    @Override
    public Object getFirstValue(String aPath)
        {
        Collection<HDSNode> found = find(aPath);
        return found.isEmpty() ? null : found.iterator().next().mValue;
        }

    @Override
    public Object[] getValues(String aPath)
        {
        return find(aPath).stream().map(node -> node.mValue).toArray();
        }

    @Override
    public IHDSNodeList getNodes(String aPath)
        {
        List<IHDSNode> found = new ArrayList<IHDSNode>(find(aPath));
        return found::iterator;
        }

    private Collection<HDSNode> find(String aPath)
        {
        Collection<HDSNode> nodes = List.of(this);
        String path = aPath;
        if (path.startsWith("/"))
            {
            HDSNode root = this;
            while (root.mParent != null)
                {
                root = root.mParent;
                }
            nodes = List.of(root);
            path = path.substring(1);
            }
        // an empty step, as between the slashes of "//", lets the next step match at any depth
        boolean anyDepth = false;
        for (String step : path.split("/"))
            {
            if (step.isEmpty())
                {
                anyDepth = true;
                }
            else
                {
                Set<HDSNode> next = new LinkedHashSet<HDSNode>();
                for (HDSNode node : nodes)
                    {
                    node.collect(step, anyDepth, next);
                    }
                nodes = next;
                anyDepth = false;
                }
            }
        return nodes;
        }

    private void collect(String aName, boolean aAnyDepth, Set<HDSNode> aFound)
        {
        for (HDSNode child : mChildren)
            {
            if (child.mName.equals(aName))
                {
                aFound.add(child);
                }
            if (aAnyDepth)
                {
                child.collect(aName, true, aFound);
                }
            }
        }

    public String toString()
        {
        StringBuilder text = new StringBuilder();
        print(text, "");
        return text.toString();
        }

    private void print(StringBuilder aText, String aIndent)
        {
        String indent = aIndent;
        // the root has no name: only its children are printed
        if (mName != null)
            {
            aText.append(aIndent).append(mName);
            if (mValue != null)
                {
                aText.append(": ").append(mValue);
                }
            aText.append('\n');
            indent = aIndent + "  ";
            }
        for (HDSNode child : mChildren)
            {
            child.print(aText, indent);
            }
        }
    }
