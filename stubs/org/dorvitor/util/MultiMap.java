// Stands in for the Dorvitor kernel: a map from a key to the list of values put under it.
package org.dorvitor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiMap
    {
    private final Map<Object,List<Object>> mMap;
    private final int mValuesPerKey;

    public MultiMap(int aKeys, int aValuesPerKey)
        {
        mMap = new LinkedHashMap<Object,List<Object>>(aKeys);
        mValuesPerKey = aValuesPerKey;
        }

    public void put(Object aKey, Object aValue)
        {
        mMap.computeIfAbsent(aKey, key -> new ArrayList<Object>(mValuesPerKey)).add(aValue);
        }

    /**
     * Never null: a key with no values gives an empty list.
     */
    public List get(Object aKey)
        {
        return mMap.getOrDefault(aKey, Collections.emptyList());
        }

    public Iterator keyIterator()
        {
        return mMap.keySet().iterator();
        }
    }
