// Stands in for the Dorvitor kernel: the nodes that a path finds.
package org.dorvitor.layer0.representation;

public interface IHDSNodeList extends Iterable<IHDSNode>
    {
    }
