/*
 * Drives a SystemStatisticsMonitor by hand. Each test builds a kernel serving one representation,
 * configures the monitor, runs init, and makes one request. The tests then call
 * doPeriodicHouseKeeping to take samples and read them back as lists from the monitor's buffer.
 * stop() shuts the monitor's thread down after each test and checks that it ended.
 */
package org.dorvitor.ext.system.accessor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dorvitor.container.config.PropertiesConfiguration;
import org.dorvitor.layer0.nkf.Kernel;
import org.dorvitor.layer0.nkf.NKFRequestContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The period is an hour, so the monitor's thread stays asleep and the test takes the samples.
 */
class SystemStatisticsMonitorTest
    {
    private final Properties mProperties = new Properties();
    private final SystemStatisticsMonitor mMonitor = new SystemStatisticsMonitor();
    private NKFRequestContext mContext;

    @BeforeEach
    void start() throws Exception
        {
        // An hour in milliseconds, so no sample falls due while a test runs.
        mProperties.setProperty("dorvitor.statistics.period", "3600000");
        // A window of four samples gives four values for each statistic.
        mProperties.setProperty("dorvitor.statistics.window", "4");
        mProperties.setProperty("dorvitor.statistics.multiplier", "1");
        Kernel kernel = new Kernel(new PropertiesConfiguration(mProperties));
        kernel.serve("urn:test:statistics", "a representation");
        mContext = new NKFRequestContext(kernel, Map.of());
        mMonitor.configurationChanged(kernel.getConfiguration());
        // a full collection moves the live objects into the old generation, which init reads
        System.gc();
        mMonitor.init(mContext);
        // a request before the first sample, as the kernel's boot makes
        request(1);
        }

    @AfterEach
    void stop() throws Exception
        {
        mMonitor.shutdown();
        // Waits up to five seconds for the thread to end, so a shutdown that hangs fails the test
        // instead of blocking it.
        mMonitor.join(5000);
        assertFalse(mMonitor.isAlive());
        }

    private void request(int aCount) throws Exception
        {
        for (int i = 0; i < aCount; i++)
            {
            mContext.source("urn:test:statistics", String.class);
            }
        }

    private List<Object> stats(String aName)
        {
        // The values under memory/stat/<name>, oldest first.
        return List.of(mMonitor.getBuffer().getValues("memory/stat/" + aName));
        }

    @Test
    void samplesIntoTheBufferOldestToNewest() throws Exception
        {
        mMonitor.doPeriodicHouseKeeping();
        request(4);
        mMonitor.doPeriodicHouseKeeping();
        // the first sample counts no requests
        assertEquals(List.of(0L, 0L, 0L, 4L), stats("requests"));
        List<Object> times = stats("time");
        assertTrue((Long)times.get(2) > 0 && (Long)times.get(3) >= (Long)times.get(2));
        List<Object> hitRates = stats("cacheHitRate");
        // The four requests of the second sample are counted in its hit rate, which must rise
        // above the previous one.
        assertTrue((Float)hitRates.get(3) > (Float)hitRates.get(2));
        assertTrue(mMonitor.getBaselineMemory() > 0);
        }

    @Test
    void keepsTheNewestSamplesInANewWindow() throws Exception
        {
        // Samples taken with 0, 1 and 2 requests before them.
        for (int i = 0; i < 3; i++)
            {
            request(i);
            mMonitor.doPeriodicHouseKeeping();
            }
        mProperties.setProperty("dorvitor.statistics.window", "2");
        mMonitor.configurationChanged(new PropertiesConfiguration(mProperties));
        // Shrinking the window to 2 keeps the two newest samples.
        assertEquals(List.of(1L, 2L), stats("requests"));
        mProperties.setProperty("dorvitor.statistics.window", "3");
        mMonitor.configurationChanged(new PropertiesConfiguration(mProperties));
        // Growing it back to 3 puts a 0 ahead of them.
        assertEquals(List.of(0L, 1L, 2L), stats("requests"));
        }
    }
