// Stands in for the Dorvitor kernel: its representation cache, with the statistics it keeps.
package com.ten60.dorvitor.cache.se.representation2;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

public class ConcurrentCache
    {
    private static final ConcurrentCache sInstance = new ConcurrentCache();
    private final Map<String,Object> mEntries = new HashMap<String,Object>();
    private int mPeak;
    private int mTrough;
    private int mHits;
    private int mMisses;

    public static ConcurrentCache getInstance()
        {
        return sInstance;
        }

    /**
     * A hit gives what was put under the identifier; a miss gives null.
     */
    public synchronized Object get(String aIdentifier)
        {
        Object representation = mEntries.get(aIdentifier);
        if (representation == null)
            {
            mMisses++;
            }
        else
            {
            mHits++;
            }
        return representation;
        }

    public synchronized void put(String aIdentifier, Object aRepresentation)
        {
        mEntries.put(aIdentifier, aRepresentation);
        mPeak = Math.max(mPeak, mEntries.size());
        }

    /**
     * Size, peak and trough since the last read, and the hit percent since the last read.
     */
    public synchronized IHDSNode getStatistics()
        {
        int size = mEntries.size();
        int lookups = mHits + mMisses;
        HDSBuilder b = new HDSBuilder();
        b.pushNode("cache");
        b.addNode("cacheSize", size);
        b.addNode("peakSize", Math.max(mPeak, size));
        b.addNode("troughSize", Math.min(mTrough, size));
        b.addNode("hitPercent", lookups == 0 ? 0f : mHits * 100f / lookups);
        mPeak = size;
        mTrough = size;
        mHits = 0;
        mMisses = 0;
        return b.getRoot();
        }
    }
