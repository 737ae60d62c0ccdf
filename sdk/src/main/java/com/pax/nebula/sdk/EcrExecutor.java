/*
 * Runs submitted tasks one at a time, in submission order, on a single thread named ecr-thread;
 * the Future that submit returns is discarded.
 */
package com.pax.nebula.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

class EcrExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor((Runnable r) -> new Thread(r, "ecr-thread"));

    private EcrExecutor() {

    }

    static void run(@NotNull Runnable task) {
        executor.submit(task);
    }

}
