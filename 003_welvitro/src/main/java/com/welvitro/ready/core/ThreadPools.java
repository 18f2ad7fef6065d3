package com.welvitro.ready.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for background work; its threads are daemons, so they never keep the process
 * alive.
 */
public class ThreadPools {

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /**
     * The pool grows as needed and reuses idle threads. The counter gives each thread its own
     * name: welvitro-pool-1, welvitro-pool-2, and so on.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "welvitro-pool-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPools() {
    }

    public static ExecutorService getThreadPool() {
        return THREAD_POOL;
    }
}
