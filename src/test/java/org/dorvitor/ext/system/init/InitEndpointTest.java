/*
 * Tests how InitEndpoint and ModuleManager boot from example/modules.xml and follow
 * dorvitor.init.runlevel. Each boot builds a fresh Kernel, ModuleManager and InitEndpoint from
 * mProperties, commissions the endpoint, then starts the manager at run level 1. The assertions
 * compare the run levels the manager was given, the modules it added with their run levels, and
 * the lines logged to System.out. changeRunLevel replaces the kernel's configuration afterwards to
 * show how a booted endpoint reacts, and how it stops reacting once decommissioned.
 */
package org.dorvitor.ext.system.init;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dorvitor.container.config.PropertiesConfiguration;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.Kernel;
import org.dorvitor.layer0.nkf.NKFRequestContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Init boot and the run level from the configuration, on the example's module list,
 * example/modules.xml.
 */
class InitEndpointTest
    {
    private final Properties mProperties = new Properties();
    private Kernel mKernel;
    private ModuleManager mManager;
    private InitEndpoint mInit;

    @BeforeEach
    void configure()
        {
        // The module list is resolved under this install path; the module URIs below are resolved
        // from the absolute URI of example.
        mProperties.setProperty("dorvitor.install.path", "example");
        mProperties.setProperty("dorvitor.init.modules", "modules.xml");
        }

    private void commission() throws Exception
        {
        mKernel = new Kernel(new PropertiesConfiguration(mProperties));
        mManager = new ModuleManager();
        mInit = new InitEndpoint();
        mInit.commission(new NKFRequestContext(mKernel, Map.of()));
        }

    private List<Integer> boot() throws Exception
        {
        commission();
        mManager.setRunLevel(1);
        return mManager.getRunLevels();
        }

    /**
     * Copies the base properties so the install path and module list stay set. A null leaves the
     * run level out of the new configuration.
     */
    private void changeRunLevel(String aRunLevel)
        {
        Properties changed = new Properties();
        changed.putAll(mProperties);
        if (aRunLevel != null)
            {
            changed.setProperty("dorvitor.init.runlevel", aRunLevel);
            }
        mKernel.setConfiguration(new PropertiesConfiguration(changed));
        }

    @Test
    void bootsTheModulesOfTheListAtTheirRunLevels() throws Exception
        {
        mProperties.setProperty("dorvitor.init.runlevel", "3");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures the boot's log lines; the finally block restores System.out even when the
        // assertion fails.
        System.setOut(new PrintStream(log, true));
        try
            {
            // Level 1, then the configured level 3.
            assertEquals(List.of(1, 3), boot());
            }
        finally
            {
            System.setOut(out);
            }
        URI install = new File("example").getAbsoluteFile().toURI();
        // no run level, "x" and 0 all give 2
        assertEquals(Map.of(install.resolve("modules/urn.example.core/"), 2, install.resolve("modules/urn.example.web/"), 3,
            install.resolve("modules/urn.example.tools/"), 2, install.resolve("modules/urn.example.early/"), 2), mManager.getModules());
        // Line separators are normalised so the text compares the same on every platform.
        assertEquals("[log 2] Init started\n"
            + "[log 1] Invalid runlevel for " + install.resolve("modules/urn.example.tools/") + "\n"
            + "[log 1] Run level of " + install.resolve("modules/urn.example.early/") + " is below 1: 2 is used\n"
            + "[log 2] Init completed at run level 3\n", log.toString().replace(System.lineSeparator(), "\n"));
        }

    @Test
    void runsAllLevelsOrStepsUpToTheConfiguredOne() throws Exception
        {
        // Without a configured run level the boot goes from 1 to −1.
        assertEquals(List.of(1, -1), boot());
        mProperties.setProperty("dorvitor.init.runlevel", "4");
        mProperties.setProperty("dorvitor.init.incremental", "true");
        // With incremental set, the boot steps through each level up to the configured 4.
        assertEquals(List.of(1, 2, 3, 4), boot());
        }

    @Test
    void addsNothingWithoutAFileList() throws Exception
        {
        // A missing list, an ftp URL and an https URL each add no modules and leave the boot at
        // level 1.
        for (String list : new String[] { null, "ftp://example.org/modules.xml", "https://example.org/modules.xml" })
            {
            if (list == null)
                {
                mProperties.remove("dorvitor.init.modules");
                }
            else
                {
                mProperties.setProperty("dorvitor.init.modules", list);
                }
            assertEquals(List.of(1), boot());
            assertTrue(mManager.getModules().isEmpty());
            }
        }

    @Test
    void followsTheRunLevelOfTheConfigurationOnceBooted() throws Exception
        {
        commission();
        changeRunLevel("4");
        // Before the boot, a configuration change sets no run level.
        assertTrue(mManager.getRunLevels().isEmpty());
        // the boot reads the changed configuration
        mManager.setRunLevel(1);
        changeRunLevel("2");
        changeRunLevel(null);
        // 1 and 4 from the boot; 2 from the change; 5 from the configuration without a run level.
        assertEquals(List.of(1, 4, 2, 5), mManager.getRunLevels());
        mInit.decommission();
        changeRunLevel("6");
        // Once decommissioned, the change to 6 adds nothing.
        assertEquals(List.of(1, 4, 2, 5), mManager.getRunLevels());
        }
    }
