// Stands in for the Dorvitor kernel: a node of a hierarchical data structure (HDS).
package org.dorvitor.layer0.representation;

/**
 * Paths: "/a/b" from the root, "a/b" from this node, "//" at any depth, "@name" a child so named.
 */
public interface IHDSNode
    {
    Object getValue();

    Object getFirstValue(String aPath);

    Object[] getValues(String aPath);

    IHDSNodeList getNodes(String aPath);
    }
