package org.dorvitor.ext.system.representation;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * The deployed modules, served as active:moduleList: their hierarchy of spaces, and lookups
 * between hashes and the components, classes and metadata they stand for.
 */
public interface IRepDeployedModules
    {
    IHDSNode getHierarchy();

    Object componentForHash(String aHash);

    IMetaRepresentation metadataForHash(String aHash);

    String hashForClass(Class aClass);

    String hashForComponent(Object aComponent);

    String hashForMetadata(IMetaRepresentation aMeta);

    /**
     * The argument is the space's identifier/version/element identifier, e.g.
     * urn:example:b/1.0.0/hello.
     */
    String hashForSpaceElement(String aSpaceElementId);
    }
