/*
 * Runs SDK background work on a caller-installed ThreadDelegate or, when none is set, on a default
 * pool created on first use.
 */
package com.pax.nebula.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThreadUtils {

    // Defalt thread executor
    private static final LazyInit<ExecutorService> DEFAULT_EXECUTOR = LazyInit.of(() -> new ThreadPoolExecutor(
            1,
            Integer.MAX_VALUE,
            15L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
    ));

    @Nullable
    private static ThreadDelegate customDelegate;

    private ThreadUtils() {
    }

    /**
     * Passing null returns to the default pool.
     */
    public static void setDelegate(@Nullable ThreadDelegate delegate) {
        customDelegate = delegate;
    }

    /**
     * The default pool has one core thread, no upper limit and a SynchronousQueue. Each task that
     * finds no idle thread gets a new one, and extra idle threads end after 15 s.
     */
    static void runOnBackground(@NotNull Runnable work) {
        if (customDelegate == null) {
            DEFAULT_EXECUTOR.get().submit(work);
        } else {
            customDelegate.runOnBackground(work);
        }
    }
}
