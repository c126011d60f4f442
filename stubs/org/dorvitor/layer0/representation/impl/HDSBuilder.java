// Stands in for the Dorvitor kernel: builds an HDS tree under an unnamed root.
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSBuilder
    {
    private final HDSNode mRoot = new HDSNode(null, null);
    private HDSNode mCursor = mRoot;

    public void pushNode(String aName)
        {
        mCursor = mCursor.add(new HDSNode(aName, null));
        }

    public void addNode(String aName, Object aValue)
        {
        mCursor.add(new HDSNode(aName, aValue));
        }

    public void popNode()
        {
        mCursor = mCursor.getParent();
        }

    public void importNode(IHDSNode aNode)
        {
        mCursor.add(((HDSNode)aNode).copy());
        }

    public IHDSNode getRoot()
        {
        return mRoot;
        }
    }
