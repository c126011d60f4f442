/*
 * Runs the module's parts against a local Kernel in one process. main wires a
 * SystemStatisticsMonitor to the kernel's configuration and boots through InitEndpoint and
 * ModuleManager. It then serves the deployment built by deployment() and prints every lookup,
 * index and aggregate on it before reporting the sampled statistics. deployment() builds the
 * module hierarchy and its lookup maps in one pass: module(), space() and representation() write
 * into a single HDSBuilder, whose current node each push and pop moves, and into three maps that
 * RepAllModules receives together with the root. DeployedModulesTest calls deployment() to assert
 * on the same modules.
 */
package org.dorvitor.ext.system.example;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.PropertiesConfiguration;
import org.dorvitor.ext.system.accessor.SystemStatisticsMonitor;
import org.dorvitor.ext.system.accessor.UserMetaAggregator;
import org.dorvitor.ext.system.init.InitEndpoint;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepAllModules;
import org.dorvitor.ext.system.representation.impl.RepSingleModule;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.meta.impl.ElementMeta;
import org.dorvitor.layer0.meta.impl.EndpointMeta;
import org.dorvitor.layer0.meta.impl.Overlay;
import org.dorvitor.layer0.meta.impl.PrototypeMeta;
import org.dorvitor.layer0.meta.impl.Space;
import org.dorvitor.layer0.nkf.Kernel;
import org.dorvitor.layer0.nkf.NKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.urii.IEndpoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The start. The kernel that loads this module is not to be had, so this does the kernel's part
 * with the stand-in in stubs/: it reads the kernel configuration from the properties file given as
 * the argument, or else from example/kernel.properties, boots the modules of the init list, deploys
 * a few spaces, serves them as active:moduleList and runs the module's jobs on them, while the
 * system statistics are sampled.
 */
public class Example
    {
    public interface IGreeting
        {
        }

    public interface IFancyGreeting extends IGreeting
        {
        }

    /**
     * In the tests, hashForClass resolves Greeting to m1/rep/IFancyGreeting, the more specific of
     * its two registered interfaces. So endpoints that name Greeting count as references to
     * IFancyGreeting, not IGreeting.
     */
    public static class Greeting implements IGreeting, IFancyGreeting
        {
        }

    /**
     * The implementation class of the prototype greeter.
     */
    public static class Greeter implements IEndpoint
        {
        }

    /**
     * ProtoMap matches live endpoints by exact class, so the tests find no prototype for
     * FancyGreeter, and b's fancy is not an instance of greeter.
     */
    public static class FancyGreeter extends Greeter
        {
        }

    /**
     * The implementation class of the prototype echoer, which has no live endpoint.
     */
    public static class Echoer implements IEndpoint
        {
        }

    /**
     * A builder with a current node that each push and pop moves. module() and space() leave their
     * nodes open, so deployment() must pop them in the right number to place the next sibling.
     */
    private final HDSBuilder mHierarchy = new HDSBuilder();
    /**
     * Module hash to item hash to item. Spaces and representation classes are stored as
     * HashedItem; elements are stored as their bare metadata.
     */
    private final Map<String,Map<String,Object>> mItems = new HashMap<String,Map<String,Object>>();
    /**
     * Reverse index from a space, an element's metadata, a physical endpoint or a representation
     * class to its hash.
     */
    private final Map<Object,String> mHashForRef = new HashMap<Object,String>();
    /**
     * Keyed by space identifier, version and element identifier joined with slashes, e.g.
     * urn:example:b/1.0.0/hello gives m2/b/hello.
     */
    private final Map<String,String> mHashForElement = new HashMap<String,String>();

    public static void main(String[] aArgs) throws Exception
        {
        Properties properties = new Properties();
        // The path comes from the first argument, else from a default relative to the working
        // directory. A missing file throws out of main. try-with-resources closes the reader once
        // the properties are loaded.
        try (Reader reader = new FileReader(aArgs.length > 0 ? aArgs[0] : "example/kernel.properties"))
            {
            properties.load(reader);
            }
        Kernel kernel = new Kernel(new PropertiesConfiguration(properties));
        SystemStatisticsMonitor monitor = new SystemStatisticsMonitor();
        IConfiguration configuration = kernel.getConfiguration();
        // The monitor is given the current configuration before it is registered for changes, so
        // it is configured for init and for every later change.
        monitor.configurationChanged(configuration);
        kernel.addConfigurationListener(monitor);
        monitor.init(new NKFRequestContext(kernel, Map.of()));
        init(kernel, properties);
        // the first sample counts no requests; those of the deployed-modules jobs fall after it
        long period = configuration.getLong("dorvitor.statistics.period", 5000);
        // With the default period of 5000 ms this waits 7500 ms.
        Thread.sleep(period * 3 / 2);
        RepAllModules modules = deployment();
        // Must come before deployedModules: UserMetaAggregator is run through kernel.request, and
        // DeployedModulesTest serves active:moduleList before each aggregate call as well.
        kernel.serve("active:moduleList", modules);
        deployedModules(kernel, modules);

        // With the defaults, 5000 × (60 − 1) = 295000 ms.
        Thread.sleep(period * (configuration.getInt("dorvitor.statistics.window", 60) - 1));
        System.out.println("\n== system statistics\n" + monitor.getBuffer() + "baseline memory " + monitor.getBaselineMemory()
            + ", peak memory " + monitor.getPeakMemory() + ", max memory " + monitor.getMaxMemory()
            + ", requests " + monitor.getRequestCount());
        monitor.shutdown();
        }

    /**
     * Commissions InitEndpoint, boots the module manager to run level 1, then changes the run level
     * of the configuration.
     */
    private static void init(Kernel aKernel, Properties aProperties) throws Exception
        {
        System.out.println("== init boot");
        ModuleManager manager = new ModuleManager();
        InitEndpoint init = new InitEndpoint();
        // The endpoint is commissioned before the manager boots; InitEndpointTest shows run levels
        // are only set once setRunLevel(1) starts the boot.
        init.commission(new NKFRequestContext(aKernel, Map.of()));
        // Per InitEndpointTest, the boot goes to 1 and then to the configured run level, or to −1
        // when none is set.
        manager.setRunLevel(1);
        System.out.println("modules added, with their run levels: " + manager.getModules()
            + "\nrun levels set: " + manager.getRunLevels());

        // One above the configured level, e.g. 4 + 1 = 5 when dorvitor.init.runlevel is unset, or
        // 3 + 1 = 4 when it is 3.
        int runLevel = aKernel.getConfiguration().getInt("dorvitor.init.runlevel", 4) + 1;
        Properties changed = new Properties();
        // All other settings, such as the module list and install path, are copied, so only the
        // run level differs.
        changed.putAll(aProperties);
        changed.setProperty("dorvitor.init.runlevel", String.valueOf(runLevel));
        // Per InitEndpointTest, a commissioned and booted InitEndpoint sets the new
        // configuration's run level on the manager.
        aKernel.setConfiguration(new PropertiesConfiguration(changed));
        System.out.println("\n== dorvitor.init.runlevel changed to " + runLevel + "\nrun levels set: " + manager.getRunLevels() + "\n");
        // After decommission, InitEndpointTest shows further configuration changes no longer add
        // run levels.
        init.decommission();
        }

    /**
     * Module m1 holds urn:example:a in versions 1.0.0 and 1.1.0, the latter declaring the prototype
     * greeter; module m2 holds urn:example:b, which imports a 1.1.0, and c, nested in b and wrapped
     * by b's overlay; c declares the prototype echoer.
     */
    public static RepAllModules deployment() throws Exception
        {
        // Each new IEndpoint() {} is a distinct object, so each element gets its own physical
        // endpoint hash. greet names Greeting as its argument class, which
        // RepresentationReferences counts toward m1/rep/IFancyGreeting.
        Space a10 = new Space("urn:example:a", "1.0.0")
            .add("greet", new IEndpoint() {}, null, new EndpointMeta(meta("greets, 1.0.0"), new Class[] { Greeting.class }));
        Space a11 = new Space("urn:example:a", "1.1.0")
            .add("greet", new IEndpoint() {}, null, new EndpointMeta(meta("greets, 1.1.0"), new Class[] { Greeting.class }))
            .add("greeter", new IEndpoint() {}, null, new PrototypeMeta(null, Greeter.class));
        Space c = new Space("urn:example:c", "1.0.0")
            .add("echo", new IEndpoint() {}, null, new EndpointMeta(null, new Class[] { Greeting.class }))
            .add("echoer", new IEndpoint() {}, null, new PrototypeMeta(null, Echoer.class));
        // Shared by b's a:greet and a:greeter. Because space() uses putIfAbsent, the endpoint
        // keeps the hash of the first element, m2/b/a:greet, and SpaceGraph draws one edge for
        // both.
        IEndpoint importA = new IEndpoint() {};
        // The order of adds fixes element indexes: a:greet 0, hello 1, a:greeter 2, fancy 3,
        // overlay 4. deployedModules and the tests read fancy's endpoint as index 3.
        Space b = new Space("urn:example:b", "1.0.0")
            .add("a:greet", importA, a11, new ElementMeta(meta("imports greet")))
            .add("hello", new Greeter(), null, new EndpointMeta(meta("says hello"), new Class[] { Document.class }, IGreeting.class))
            .add("a:greeter", importA, a11, new ElementMeta(null))
            .add("fancy", new FancyGreeter(), null, new EndpointMeta(null, new Class[] { IGreeting.class }, IGreeting.class))
            .add("overlay", new Overlay(Map.of("space", c)), null, new ElementMeta(null));

        Example e = new Example();
        HDSBuilder h = e.mHierarchy;
        h.pushNode("modules");
        e.module("m1", "urn:example:one");
        // space() leaves a10's node open, so the pop below returns to m1's spaces node before a11
        // is added as its sibling.
        e.space("m1", "m1/a-1.0.0", a10);
        h.popNode();
        e.space("m1", "m1/a-1.1.0", a11);
        // These three pops close a11's space, m1's spaces node and module m1, leaving the builder
        // at modules for m2.
        h.popNode();
        h.popNode();
        h.popNode();
        // Representations touch only the maps. mItems.get("m1") needs an earlier space() for m1,
        // since that call creates the module's item map.
        e.representation("m1", IGreeting.class);
        e.representation("m1", IFancyGreeting.class);
        e.module("m2", "urn:example:two");
        e.space("m2", "m2/b", b);
        // Pushed under b's still-open space node, so c sits inside b in the hierarchy, as the
        // test's toString check of nesting relies on.
        h.pushNode("spaces");
        e.space("m2", "m2/c", c);
        // The remaining open nodes are not popped; getRoot returns the tree from its root.
        return new RepAllModules(h.getRoot(), e.mItems, e.mHashForRef, e.mHashForElement);
        }

    private static Element meta(String aText) throws Exception
        {
        // Each call makes a new document, so every meta element has its own owner document.
        Element meta = XMLUtils.newDocument().createElement("meta");
        XMLUtils.setText(meta, aText);
        return meta;
        }

    /**
     * Opens the module and its spaces node.
     */
    private void module(String aHash, String aIdentifier)
        {
        // Leaves both module and spaces open; the caller needs two pops to close them.
        mHierarchy.pushNode("module");
        mHierarchy.addNode("id", aIdentifier);
        mHierarchy.addNode("hash", aHash);
        mHierarchy.pushNode("spaces");
        }

    /**
     * Opens the space, for nested spaces to follow, and gathers its items: the space is its own
     * metadata, an element is found by its metadata, a shared endpoint by its first element.
     */
    private void space(String aModuleHash, String aHash, Space aSpace)
        {
        mHierarchy.pushNode("space");
        mHierarchy.addNode("id", aSpace.getIdentifier().toString());
        mHierarchy.addNode("version", aSpace.getVersion().toString());
        mHierarchy.addNode("hash", aHash);
        // The first space of a module creates that module's item map; later spaces and
        // representations add to it.
        Map<String,Object> items = mItems.computeIfAbsent(aModuleHash, k -> new HashMap<String,Object>());
        // The space is both component and metadata, so componentForHash and metadataForHash give
        // the same object, as the test asserts with assertSame.
        items.put(aHash, new RepSingleModule.HashedItem(aSpace, aSpace));
        mHashForRef.put(aSpace, aHash);
        for (int i = 0; i < aSpace.size(); i++)
            {
            // For example, m2/b plus hello gives m2/b/hello.
            String elementHash = aHash + "/" + aSpace.getIdentifier(i);
            // Stored as bare metadata, not HashedItem, so componentForHash gives null for element
            // hashes such as m2/b/hello.
            items.put(elementHash, aSpace.getElementMeta(i));
            mHashForRef.put(aSpace.getElementMeta(i), elementHash);
            // putIfAbsent keeps the first element's hash when several elements share one endpoint.
            mHashForRef.putIfAbsent(aSpace.getPhysicalEndpoint(i), elementHash);
            mHashForElement.put(aSpace.getIdentifier() + "/" + aSpace.getVersion() + "/" + aSpace.getIdentifier(i), elementHash);
            }
        }

    private void representation(String aModuleHash, Class aClass)
        {
        // For example, m1 and IGreeting give m1/rep/IGreeting. The simple name is used, so two
        // classes with the same simple name in one module would get one hash.
        String hash = aModuleHash + "/rep/" + aClass.getSimpleName();
        // A null metadata; the class is the component.
        mItems.get(aModuleHash).put(hash, new RepSingleModule.HashedItem(aClass, null));
        mHashForRef.put(aClass, hash);
        }

    private static void deployedModules(Kernel aKernel, RepAllModules aModules) throws Exception
        {
        System.out.println("== deployed modules (active:moduleList)\n" + aModules);
        // One hash of each kind in turn: a space, an element, a prototype element and a
        // representation.
        for (String hash : new String[] { "m1/a-1.1.0", "m2/b/hello", "m1/a-1.1.0/greeter", "m1/rep/IGreeting" })
            {
            System.out.println("componentForHash(" + hash + ") = " + aModules.componentForHash(hash)
                + "; metadataForHash = " + aModules.metadataForHash(hash));
            }
        // A space's hash gives the Space itself as its component.
        Space b = (Space)aModules.componentForHash("m2/b");
        System.out.println("hashForClass(Greeting) = " + aModules.hashForClass(Greeting.class)
            + "\nhashForClass(IGreeting) = " + aModules.hashForClass(IGreeting.class)
            + "\nhashForComponent(the endpoint of b's fancy) = " + aModules.hashForComponent(b.getPhysicalEndpoint(3))
            + "\nhashForMetadata(b's metadata) = " + aModules.hashForMetadata(b)
            + "\nhashForSpaceElement(urn:example:b/1.0.0/hello) = " + aModules.hashForSpaceElement("urn:example:b/1.0.0/hello"));

        ProtoMap protos = new ProtoMap(aModules);
        System.out.println("\n== prototypes");
        for (Class implementation : new Class[] { Greeter.class, FancyGreeter.class, Echoer.class })
            {
            // Null for FancyGreeter, which then prints only the null; Echoer's prototype has no
            // live endpoint, so its instance list is empty.
            String proto = protos.getPrototypeHashFor(implementation);
            System.out.println("getPrototypeHashFor(" + implementation.getSimpleName() + ") = " + proto
                + (proto == null ? "" : "; getEndpointInstancesOf = " + Arrays.toString(protos.getEndpointInstancesOf(proto))));
            }
        // An unknown prototype hash gives an empty array, not null.
        System.out.println("getEndpointInstancesOf(m1/unknown) = " + Arrays.toString(protos.getEndpointInstancesOf("m1/unknown")));

        SpaceGraph graph = new SpaceGraph(aModules);
        System.out.println("\n== space graph\nroots = " + Arrays.toString(graph.getRoots()));
        for (Object hash : aModules.getHierarchy().getValues("/modules/module//spaces/space/hash"))
            {
            System.out.println(hash + ": out to " + describe(graph.getEdgesOut((String)hash))
                + ", in from " + describe(graph.getEdgesIn((String)hash)));
            }

        RepresentationReferences references = new RepresentationReferences(aModules);
        System.out.println("\n== representation references");
        for (String hash : new String[] { "m1/rep/IGreeting", "m1/rep/IFancyGreeting", "m1/rep/Unknown" })
            {
            System.out.println(hash + " <- " + Arrays.toString(references.getReferencesTo(hash)));
            }

        System.out.println("\n== user metadata");
        UserMetaAggregator aggregator = new UserMetaAggregator();
        // In turn: no filter; one space, giving only its 1.1.0 version; one space at version
        // 1.0.0; origin only, which drops delegated elements such as b's a:greet; and an unknown
        // space, giving an empty spaces element.
        for (Map<String,String> arguments : new Map[] { Map.of(), Map.of("space", "urn:example:a"),
            Map.of("space", "urn:example:a", "version", "1.0.0"), Map.of("originonly", ""), Map.of("space", "urn:example:x") })
            {
            System.out.println("arguments " + arguments + ":\n" + serialise((Node)aKernel.request(aggregator, arguments)));
            }
        }

    private static String describe(SpaceGraph.Edge[] aEdges)
        {
        // getEdgesIn gives null for a space that no edge enters, e.g. m2/b, while getEdgesOut
        // gives an empty array.
        if (aEdges == null)
            {
            return "nothing";
            }
        // The unique target spaces come first, then each edge with its target and the endpoint it
        // passes through.
        StringBuilder text = new StringBuilder(SpaceGraph.getUniqueSpaceHashes(aEdges).toString());
        for (SpaceGraph.Edge edge : aEdges)
            {
            text.append(" (").append(edge.getSpaceHash()).append(" via ").append(edge.getPhysicalEndpointHash()).append(')');
            }
        return text.toString();
        }

    private static String serialise(Node aNode) throws Exception
        {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Drops the XML declaration so only the aggregated element tree is printed.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets a two-space indent for transformers that recognise this key; OutputKeys.INDENT
        // alone does not fix the amount.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(aNode), new StreamResult(text));
        return text.toString();
        }
    }
