/*
 * Asserts on the deployment that Example.deployment() builds, read once into a shared static
 * field. The tests cover hash lookups in RepAllModules, the interface chosen by hashForClass, the
 * indexes that ProtoMap, SpaceGraph and RepresentationReferences derive from those lookups, and
 * the XML that UserMetaAggregator returns through a kernel serving the deployment as
 * active:moduleList. The expected hashes follow the names given in deployment(), such as
 * m1/a-1.1.0, m2/b/hello and m1/rep/IGreeting.
 */
package org.dorvitor.ext.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.ext.system.accessor.UserMetaAggregator;
import org.dorvitor.ext.system.example.Example;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepAllModules;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.ext.system.representation.impl.SpaceGraph.Edge;
import org.dorvitor.layer0.meta.impl.Space;
import org.dorvitor.layer0.nkf.Kernel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The deployed-modules lookups, indexes and user metadata, on the example's deployment.
 */
class DeployedModulesTest
    {
    /**
     * Built once in deploy() and only read afterwards, so every test sees the same objects.
     */
    private static RepAllModules sModules;

    @BeforeAll
    static void deploy() throws Exception
        {
        sModules = Example.deployment();
        }

    @Test
    void looksUpSpacesElementsAndComponents()
        {
        Object a11 = sModules.componentForHash("m1/a-1.1.0");
        assertEquals("urn:example:a 1.1.0", a11.toString());
        assertSame(a11, sModules.metadataForHash("m1/a-1.1.0"));
        // Element hashes map to bare metadata, so they have no component.
        assertNull(sModules.componentForHash("m2/b/hello"));
        assertEquals("m2/b/hello", sModules.hashForMetadata(sModules.metadataForHash("m2/b/hello")));
        Space b = (Space)sModules.componentForHash("m2/b");
        assertEquals("m2/b/fancy", sModules.hashForComponent(b.getPhysicalEndpoint(3)));
        assertEquals("m2/b/hello", sModules.hashForSpaceElement("urn:example:b/1.0.0/hello"));
        // A hash of an unknown module gives null rather than throwing.
        assertNull(sModules.metadataForHash("m3/x"));
        assertTrue(sModules.toString().contains("    spaces\n      space\n        id: urn:example:b\n"));
        }

    @Test
    void hashForClassPrefersTheMoreSpecificInterface()
        {
        assertEquals("m1/rep/IGreeting", sModules.hashForClass(Example.IGreeting.class));
        // Greeting implements both interfaces, and the more specific IFancyGreeting wins.
        assertEquals("m1/rep/IFancyGreeting", sModules.hashForClass(Example.Greeting.class));
        // A class registered under no representation hash gives null.
        assertNull(sModules.hashForClass(Document.class));
        }

    @Test
    void indexesPrototypesByTheExactClassOfTheirLiveEndpoints()
        {
        ProtoMap protos = new ProtoMap(sModules);
        String greeter = protos.getPrototypeHashFor(Example.Greeter.class);
        assertEquals("m1/a-1.1.0/greeter", greeter);
        // b's fancy is a FancyGreeter, a subclass, and is not counted
        assertArrayEquals(new String[] { "m2/b/hello" }, protos.getEndpointInstancesOf(greeter));
        assertNull(protos.getPrototypeHashFor(Example.FancyGreeter.class));
        // A prototype without live endpoints gives an empty array, as does an unknown hash.
        assertEquals(0, protos.getEndpointInstancesOf("m2/c/echoer").length);
        assertEquals(0, protos.getEndpointInstancesOf("m1/unknown").length);
        }

    @Test
    void graphsSpacesThroughImportsAndOverlays()
        {
        SpaceGraph graph = new SpaceGraph(sModules);
        // a-1.1.0 and c, the targets of b's import and overlay, are not roots.
        assertEquals(Set.of("m1/a-1.0.0", "m2/b"), Set.of(graph.getRoots()));
        // b's two elements of the import give one edge; its overlay gives the edge to c
        assertArrayEquals(new Edge[] { new Edge("m2/b/a:greet", "m1/a-1.1.0"), new Edge("m2/b/overlay", "m2/c") },
            graph.getEdgesOut("m2/b"));
        assertEquals(0, graph.getEdgesOut("m2/c").length);
        assertEquals(Set.of("m2/b"), SpaceGraph.getUniqueSpaceHashes(graph.getEdgesIn("m2/c")));
        // Incoming edges of a space nothing enters come back as null, unlike the empty array of
        // getEdgesOut.
        assertNull(graph.getEdgesIn("m2/b"));
        }

    @Test
    void findsTheEndpointsThatReferenceARepresentation() throws Exception
        {
        RepresentationReferences references = new RepresentationReferences(sModules);
        // fancy names IGreeting as its response and as its argument
        assertArrayEquals(new String[] { "m2/b/hello", "m2/b/fancy", "m2/b/fancy" }, references.getReferencesTo("m1/rep/IGreeting"));
        // These three elements name Greeting, which hashForClass maps to IFancyGreeting.
        assertArrayEquals(new String[] { "m1/a-1.0.0/greet", "m1/a-1.1.0/greet", "m2/c/echo" },
            references.getReferencesTo("m1/rep/IFancyGreeting"));
        assertNull(references.getReferencesTo("m1/rep/Unknown"));
        }

    @Test
    void aggregatesTheUserMetadataOfEachSpace() throws Exception
        {
        Document all = aggregate(Map.of());
        assertEquals(List.of("m1/a-1.0.0", "m1/a-1.0.0/greet", "m1/a-1.1.0", "m1/a-1.1.0/greet", "m2/b", "m2/b/a:greet", "m2/b/hello"),
            texts(all, "hash"));
        // Elements with null meta, such as greeter and fancy, are absent, and so is c, none of
        // whose elements has meta.
        assertEquals(List.of("greets, 1.0.0", "greets, 1.1.0", "imports greet", "says hello"), texts(all, "meta"));
        }

    @Test
    void filtersTheUserMetadataBySpaceVersionAndOrigin() throws Exception
        {
        assertEquals(List.of("1.1.0"), texts(aggregate(Map.of("space", "urn:example:a")), "version"));
        assertEquals(List.of("1.0.0"), texts(aggregate(Map.of("space", "urn:example:a", "version", "1.0.0")), "version"));
        // b's a:greet is delegated
        assertEquals(List.of("m1/a-1.0.0", "m1/a-1.0.0/greet", "m1/a-1.1.0", "m1/a-1.1.0/greet", "m2/b", "m2/b/hello"),
            texts(aggregate(Map.of("originonly", "")), "hash"));
        Document none = aggregate(Map.of("space", "urn:example:x"));
        assertEquals("spaces", none.getDocumentElement().getTagName());
        assertFalse(none.getDocumentElement().hasChildNodes());
        }

    private static Document aggregate(Map<String,String> aArguments) throws Exception
        {
        // A kernel without configuration is enough here; each call gets a fresh kernel serving the
        // shared deployment.
        Kernel kernel = new Kernel(null);
        kernel.serve("active:moduleList", sModules);
        return (Document)kernel.request(new UserMetaAggregator(), aArguments);
        }

    private static List<String> texts(Document aDocument, String aTag)
        {
        // Document order, so the lists compare in the order the aggregator writes them.
        NodeList nodes = aDocument.getElementsByTagName(aTag);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++)
            {
            texts.add(nodes.item(i).getTextContent());
            }
        return texts;
        }
    }
