/*
 * Prints every level to standard output with a fixed prefix; verbose and debug look the same, warn
 * and error add a marker, and error also prints a given throwable's stack trace.
 */
package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConsoleLogger implements NebulaLogger {
    @Override
    public void verbose(@NotNull String log) {
        System.out.println("NebulaSDK - " + log);
    }

    @Override
    public void debug(@NotNull String log) {
        System.out.println("NebulaSDK - " + log);
    }

    @Override
    public void warn(@NotNull String log) {
        System.out.println("NebulaSDK - " + "warn():" + log);
    }

    @Override
    public void error(@NotNull String log, @Nullable Throwable e) {
        System.out.println("NebulaSDK - " + "e:" + log);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
