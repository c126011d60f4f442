/*
 * Samples JVM and cache health on a background thread and keeps a fixed-length history for
 * display. doPeriodicHouseKeeping relies on the ring buffer and tick length that only
 * configurationChanged sets, and init starts the thread. run sleeps for period/multiplier and
 * calls doPeriodicHouseKeeping on each tick. Each tick smooths old-generation memory figures, and
 * every multiplier-th tick advances the ring buffer and writes one twelve-value sample of memory,
 * cache, request, CPU and GC figures. getBuffer reads that buffer from oldest to newest into a
 * tree, and the synchronized methods keep the buffer, index and window size consistent between the
 * thread and callers.
 */
package org.dorvitor.ext.system.accessor;

import com.ten60.dorvitor.cache.se.representation2.ConcurrentCache;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.FastSchematron;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.scheduler.RootState;

public class SystemStatisticsMonitor
extends Thread
implements IConfigurationListener
    {
    /**
     * Rebuilds the ring buffer when sampling settings change. A changed period or multiplier
     * discards all samples, while a changed window alone keeps the newest ones. On the first call
     * mStats is null and mWindowSize is zero, so a zeroed buffer is allocated.
     */
    public synchronized void configurationChanged(IConfiguration aConfig)
        {
        long period = aConfig.getLong("dorvitor.statistics.period", 5000);
        int window = aConfig.getInt("dorvitor.statistics.window", 60);
        int multiplier = aConfig.getInt("dorvitor.statistics.multiplier", 10);

        if(period != mPeriod || multiplier != mPeriodMultiplier)
            {
            mStats = null;
            }

        mPeriod = period;
        mPeriodMultiplier = multiplier;

        if(mWindowSize != window || (mStats == null))
            {
            if(mStats == null)
                {
                mStats = new long[window * STAT_COUNT];
                mBufferIndex = 0;
                }
            else
                {
                // Copies samples newest first: j starts at the slot last written and walks
                // backwards with wrap-around, while k fills the new buffer from its last slot
                // downward. Example: shrinking a window of 60 to 10 keeps the 10 newest samples in
                // slots 9..0, and growing 10 to 60 puts the old 10 in slots 59..50 and leaves
                // 0..49 zeroed.
                long[] stats = new long[window * STAT_COUNT];

                int j = mBufferIndex;
                int k = (window - 1) * STAT_COUNT;

                for(int i = 0; i < mWindowSize && i < window; i++)
                    {
                    System.arraycopy(mStats, j, stats, k, STAT_COUNT);
                    k -= STAT_COUNT;
                    j -= STAT_COUNT;

                    if(j < 0) j = (mWindowSize - 1) * STAT_COUNT;
                    }

                mStats = stats;
                // Marks the last slot as the most recent, so the next sample's advance wraps to
                // slot 0, which holds the oldest or an empty entry.
                mBufferIndex = ((window - 1) * STAT_COUNT);
                }

            mWindowSize = window;
            }
        }

    /**
     * Seeds every memory tracker with the current old-generation usage, so the smoothing starts
     * from a real value instead of zero, then starts the sampling thread. mMax is kept in KiB, as
     * bytes shifted right by 10.
     */
    public void init(INKFRequestContext pContext) throws Exception
        {
        mCache = ConcurrentCache.getInstance();

        MemoryPoolMXBean oldGen = Utils.getOldGen();
        MemoryUsage mu = oldGen.getUsage();

        mBaseLine = mu.getUsed();
        mLast =     mBaseLine;
        mPeak =     mBaseLine;
        mRealBaseLine = mBaseLine;
        mRealPeak = mBaseLine;
        mMax =      (mu.getMax() >> 10);

        start();
        }

    /**
     * Sets the stop flag and interrupts the thread so that a pending sleep ends early; run then
     * sees mStop and exits.
     */
    public void shutdown()
        {
        mStop = true;
        interrupt();
        mCache = null;
        }


    @Override
    public void run()
        {
        // Any Throwable is swallowed, including the InterruptedException raised by shutdown, and
        // the loop continues until mStop is seen.
        while(!mStop)
            {
            try
                {
                // One tick lasts period/multiplier ms, e.g. 5000/10 = 500 ms, so ten ticks make up
                // one stored sample.
                Thread.sleep(mPeriod/mPeriodMultiplier);
                doPeriodicHouseKeeping();
                }
            catch(Throwable e) { }
            }
        }

    /**
     * Runs on every tick. Memory figures are smoothed on each tick; everything else is sampled
     * only when mFreqDivider wraps to zero, which is once per configured period.
     */
    public synchronized void doPeriodicHouseKeeping()
        {
        // memory stats
        MemoryPoolMXBean oldGen = Utils.getOldGen();
        MemoryUsage mu = oldGen.getUsage();

        long used = mu.getUsed();

        // A drop in old-gen usage is treated as a completed collection. The new low feeds the real
        // baseline and the value just before the drop feeds the real peak; each one replaces the
        // old figure when it is a new extreme and otherwise is averaged half-and-half with it.
        if(used < mLast)
            {
            if(used < mRealBaseLine)
                mRealBaseLine = used;
            else
                mRealBaseLine = (used / 2) + (mRealBaseLine / 2);

            if(mLast > mRealPeak)
                mRealPeak = mLast;
            else
                mRealPeak = (mLast / 2) + (mRealPeak / 2);
            }
        else
            {
            // With no drop, the real peak moves 1/32 of the way toward current usage on each tick,
            // so a stale high peak fades.
            mRealPeak = ((mRealPeak * 31) / 32) + (used / 32);
            }

        // The reported baseline and peak move 1/8 of the way toward the real values on each tick;
        // e.g. mBaseLine 800 and mRealBaseLine 400 give 750.
        mBaseLine = ((7 * mBaseLine) / 8) + (mRealBaseLine / 8);
        mPeak =     ((7 * mPeak)     / 8) + (mRealPeak     / 8);

        mLast = used;

        mFreqDivider = (mFreqDivider + 1) % mPeriodMultiplier;
        // Advancing the index before writing keeps mBufferIndex on the newest stored sample, which
        // getBuffer relies on.
        if(mFreqDivider == 0)
            {
            // move pointer to the next slot of the ring buffer
            mBufferIndex = (mBufferIndex + STAT_COUNT) % (mWindowSize*STAT_COUNT);

            // get stats
            IHDSNode cacheStatistics = mCache.getStatistics();

            // request stats
            long totalReq = getRequestCount();
            // Requests since the previous sample are the difference of the running counter. The
            // first sample, where mLastRequests is still 0, gives 0, and so does a counter that
            // went backwards.
            float reqs;
            if(mLastRequests != 0 && totalReq >= mLastRequests)
                reqs = totalReq - mLastRequests;
            else
                reqs = 0;

            mLastRequests = totalReq;

            mReqs = reqs;

            // cache stats
            int cachePeakSize = ((Integer)cacheStatistics.getFirstValue("/cache/peakSize")).intValue();
            int cacheTroughSize = ((Integer)cacheStatistics.getFirstValue("/cache/troughSize")).intValue();

            // Cache peak moves half the way up to a higher reading but only 1/32 of the way down;
            // the trough does the mirror image, so extremes show quickly and fade slowly.
            if(cachePeakSize > mCachePeak)
                mCachePeak = (mCachePeak / 2) + (cachePeakSize / 2);
            else
                mCachePeak = ((mCachePeak * 31) / 32) + (cachePeakSize / 32);

            if(cacheTroughSize < mCacheTrough)
                mCacheTrough = (mCacheTrough / 2) + (cacheTroughSize / 2);
            else
                mCacheTrough = ((mCacheTrough * 31) / 32) + (cacheTroughSize / 32);

            int cacheSize = ((Integer)cacheStatistics.getFirstValue("/cache/cacheSize")).intValue();
            // Cache size and hit percent are moving averages that give each new reading 1/16
            // weight.
            mCacheSize = (mCacheSize*15)/16 + cacheSize/16;
            
            float hitPercent = ((Float)cacheStatistics.getFirstValue("/cache/hitPercent")).floatValue();
            mHitPercent = ((mHitPercent*15f) / 16f) + (hitPercent/16f);

            long now = System.currentTimeMillis();
            long period = now - mLastNow;
            long cpus = Runtime.getRuntime().availableProcessors();

            float cpuTime = 0;
            ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
            // Per-thread CPU time is in nanoseconds, and the sum covers each live thread's
            // increase since the last sample. A thread seen for the first time only records its
            // starting reading and adds nothing, and a thread reporting a negative time loses its
            // entry.
            if(tmxb.isThreadCpuTimeSupported() && tmxb.isThreadCpuTimeEnabled())
                {
                long[] threadIds = tmxb.getAllThreadIds();
                Set<Long> liveIds = new HashSet<Long>();
                for(int i = 0; i < threadIds.length; i++)
                    {
                    long id = threadIds[i];
                    long threadCpuTime = tmxb.getThreadCpuTime(id);

                    Long lid = Long.valueOf(id);
                    liveIds.add(lid);
                    ThreadTime tt = mThreadTimes.get(lid);
                    if(threadCpuTime < 0)
                        {
                        if(tt!=null) mThreadTimes.remove(lid);
                        }
                    else
                        {
                        if(tt == null)
                            {
                            tt = new ThreadTime();
                            tt.mCPUTime = threadCpuTime;
                            mThreadTimes.put(lid, tt);
                            }
                        else
                            {
                            cpuTime += threadCpuTime - tt.mCPUTime;
                            tt.mCPUTime = threadCpuTime;
                            }
                        }
                    }
                // Threads that have ended are no longer listed; their entries are dropped.
                mThreadTimes.keySet().retainAll(liveIds);
                // Skipped on the first sample, while mLastNow is still 0. Dividing nanoseconds by
                // the period in ms times the CPU count gives 1,000,000 for full use of all CPUs,
                // which the /10000 at storage turns into 100.
                if(mLastNow > 0)
                    {
                    // normalize between 0 and 1
                    cpuTime = cpuTime / (period * cpus);
                    cpuTime = mCPUTime.next(cpuTime);
                    }
                }
            mLastNow = now;

            // gc stats
            long gctime = 0;
            List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
            for(GarbageCollectorMXBean gcbean : gcbeans)
                {
                gctime += gcbean.getCollectionTime();
                }

            // Collection time is cumulative milliseconds over all collectors, so the per-sample
            // figure is a difference. Divided by period times CPUs it becomes a fraction: e.g. 500
            // ms over 5000 ms on 2 CPUs gives 0.05, stored as 5.
            long gctimeInPeriod = gctime - mLastGCTime;
            mLastGCTime = gctime;

            // normalize between 0 and 1
            float gt = (float)gctimeInPeriod / (period * cpus);
            gt = mGCTime.next(gt);

            // log reqs
            float reqsec = mReqs*1000f/mPeriod; 

            // Clamping at 0.01 requests/s keeps log10 finite and sets the floor of lr at -1. E.g.
            // 500 requests in a 5000 ms period is 100 req/s, which gives lr = 3.
            if(reqsec < 0.01f) reqsec = 0.01f;
            float lr = (1f + (float)Math.log10(reqsec));

            lr = mLogReq.next(lr);

            // store stats
            mStats[mBufferIndex +  0] = now;
            // Slot layout is twelve longs: time, baseline, peak, committed, cache peak, trough,
            // size, hit percent x100, requests x1000, CPU, GC percent, and log-requests
            // x1,000,000; getBuffer scales them back.
            mStats[mBufferIndex +  1] = mBaseLine;
            mStats[mBufferIndex +  2] = mPeak;
            mStats[mBufferIndex +  3] = mu.getCommitted();
            mStats[mBufferIndex +  4] = mCachePeak;
            mStats[mBufferIndex +  5] = mCacheTrough;
            mStats[mBufferIndex +  6] = mCacheSize;
            mStats[mBufferIndex +  7] = (long)(mHitPercent*100);
            mStats[mBufferIndex +  8] = (long)(mReqs*1000);
            // Example: 5e9 ns of CPU over 5000 ms on 2 CPUs gives 500,000 after normalising and 50
            // here, a percentage.
            mStats[mBufferIndex +  9] = (long)(cpuTime/10000);
            mStats[mBufferIndex + 10] = (long)(gt*100f);
            mStats[mBufferIndex + 11] = (long)(lr*1000000.0);

            // persist the schematron validation cache
            FastSchematron.saveValidationCache();
            }
        }

    /**
     * These filters smooth the log-requests, CPU and GC values across successive samples.
     */
    private SimpleFIR mLogReq = new SimpleFIR(0f);
    private SimpleFIR mCPUTime = new SimpleFIR(0f);
    private SimpleFIR mGCTime = new SimpleFIR(0f);

    /**
     * Holds the last CPU-time reading for one thread, keyed by thread id in mThreadTimes, so each
     * sample can take the increase.
     */
    private static class ThreadTime
        {
        public long mCPUTime;
        }

    private Map<Long,ThreadTime> mThreadTimes = new HashMap<Long,ThreadTime>();

    /**
     * Builds a tree of the whole window in chronological order. Memory values are converted from
     * bytes to KiB, scaled values are divided back, and maxCache is the highest cache peak in the
     * window.
     */
    public synchronized IHDSNode getBuffer()
        {
        HDSBuilder b = new HDSBuilder();

        b.pushNode("memory");

        b.addNode("max", mMax);
        // Window length is the period times the window size, e.g. 5000 ms x 60 = 300 s, or 5
        // minutes.
        b.addNode("totalDurationMinutes", (mPeriod * mWindowSize) / 60000);
        b.addNode("totalDurationSeconds", (mPeriod * mWindowSize) / 1000);

        int index = mBufferIndex;
        long maxCache = 0;

        for(int i = 0; i < mWindowSize; i++)
            {
            // Starting one slot past the newest sample and wrapping to 0 visits the oldest sample
            // first and ends on the newest.
            index += STAT_COUNT;
            if(index >= (mWindowSize * STAT_COUNT)) index = 0;

            b.pushNode("stat");
            b.addNode("baseline", mStats[index +  1] >> 10);
            b.addNode("peak", mStats[index + 2] >> 10);
            b.addNode("alloc", mStats[index + 3] >> 10);

            if(mStats[index + 4] > maxCache) maxCache = mStats[index + 4];

            b.addNode("cacheSize", mStats[index + 6]);
            b.addNode("cacheSizePeak", mStats[index+4]);
            b.addNode("cacheSizeTrough", mStats[index+5]);
            b.addNode("cacheHitRate", mStats[index + 7] / 100f);
            b.addNode("logRequests", mStats[index + 11]);
            b.addNode("requests", mStats[index + 8]/1000);
            b.addNode("time", mStats[index + 0]);
            // cpu adds the GC percentage to the thread CPU percentage, and gctime reports GC
            // alone.
            b.addNode("cpu",mStats[index+9] + mStats[index+10]);
            b.addNode("gctime", mStats[index+10]);
            b.popNode();
            }

        b.addNode("maxCache", maxCache);

        b.popNode();

        return b.getRoot();
        }

    public final long getBaselineMemory()
        {
        return mRealBaseLine;
        }

    /**
     * mMax is stored in KiB, so shifting left by 10 gives bytes, with the low 10 bits lost.
     */
    public final long getMaxMemory()
        {
        return (mMax << 10);
        }

    public final long getPeakMemory()
        {
        return mRealPeak;
        }

    /**
     * The scheduler's next-id counter serves as a running total of requests; only differences
     * between samples are used.
     */
    public final long getRequestCount()
        {
        return RootState.getNextId();
        }

    public SystemStatisticsMonitor()
        {
        super("System Statistics Monitor");
        }

    private long mPeriod;
    private int mWindowSize;
    private int mPeriodMultiplier;
    private volatile boolean mStop;

    private long mMax;

    private long[] mStats;

    private long mBaseLine;
    private long mRealBaseLine;
    private long mPeak;
    private long mRealPeak;
    private long mLast;
    private long mLastRequests;

    private int mFreqDivider;
    private int mBufferIndex;

    private int mCachePeak;
    private int mCacheTrough;
    private float mReqs = 10f;

    private int mCacheSize;
    private float mHitPercent;

    private static final int STAT_COUNT = 12;

    private ConcurrentCache mCache = null;

    private long mLastNow;

    private long mLastGCTime;

    /**
     * A weighted moving filter over the current input and the three previous ones, with weights
     * 0.4, 0.3, 0.2 and 0.1 summing to 1.
     */
    private static class SimpleFIR
        {
        private static final int SIZE = 3;
        private float[] mData = new float[SIZE];

        public SimpleFIR(float aInitialValue)
            {
            for(int i = 0; i < SIZE; i++)
                {
                mData[i] = aInitialValue;
                }
            }

        public float next(float aData)
            {
            // A step from 0 to 1 yields 0.4, 0.7, 0.9 and then 1.0, after which a constant input
            // passes through unchanged.
            float result = aData * 0.4F + mData[0] * 0.3F + mData[1] * 0.2F + mData[2] * 0.1F;
            // shift history by one
            System.arraycopy(mData, 0, mData, 1, SIZE - 1);
            mData[0] = aData;
            return result;
            }
        }
    }
