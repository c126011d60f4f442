// Stands in for the Dorvitor kernel: its request counter.
package org.dorvitor.scheduler;

import java.util.concurrent.atomic.AtomicLong;

public class RootState
    {
    private static final AtomicLong sRequests = new AtomicLong();

    /**
     * The number of requests issued so far.
     */
    public static long getNextId()
        {
        return sRequests.get();
        }
    
    public static void countRequest()
        {
        sRequests.incrementAndGet();
        }
    }
