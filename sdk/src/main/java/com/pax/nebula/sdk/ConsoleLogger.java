package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes every level to standard output. Only warn and error lines carry a level marker.
 */
class ConsoleLogger implements NebulaLogger {
    @Override
    public void verbose(@NotNull String tag) {
        System.out.println("NebulaSDK - " + tag);
    }

    @Override
    public void debug(@NotNull String tag) {
        System.out.println("NebulaSDK - " + tag);
    }

    @Override
    public void warn(@NotNull String tag) {
        System.out.println("NebulaSDK - " + "warn():" + tag);
    }

    @Override
    public void error(@NotNull String tag, @Nullable Throwable e) {
        System.out.println("NebulaSDK - " + "e:" + tag);
        if (e != null) {
            // The stack trace goes to standard error, so it may interleave out of order with the
            // message line.
            e.printStackTrace();
        }
    }
}
