/*
 * Runs submitted tasks on one shared background thread.
 */
package com.tuya.android.mist.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the engine's file work.
 */
public class ThreadPoolUtil {
    private static final ThreadPoolUtil sInstance = new ThreadPoolUtil();

    /**
     * A single thread runs tasks one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadPoolUtil getInstance() {
        return sInstance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
