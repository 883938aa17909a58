/* Stand-in for the platform: background jobs, each key run once (in the caller's thread, with its context). */
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ThreadPools {
    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String key, Runnable job) {
        if (DONE.add(key)) {
            job.run();
        }
    }

    /** Lets every key run again (the store's clear calls it). */
    public static void reset() {
        DONE.clear();
    }
}
