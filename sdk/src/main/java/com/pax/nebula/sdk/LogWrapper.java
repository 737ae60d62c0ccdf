/*
 * Package-internal logging entry point that forwards every call to LogUtils. Loading the class
 * runs its static block, which registers a ConsoleLogger as the default. The first use of any
 * method here therefore makes logging work without setup.
 */
package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@DoNotProguard
class LogWrapper {

    static {
        LogUtils.setDefaultLogger(new ConsoleLogger());
    }

    static void v(@NotNull String message) {
        LogUtils.v(message);
    }

    static void d(@NotNull String message) {
        LogUtils.d(message);
    }

    static void w(@NotNull String message) {
        LogUtils.w(message);
    }

    static void e(@NotNull String message) {
        LogUtils.e(message);
    }

    static void e(@NotNull String message, @Nullable Throwable throwable) {
        LogUtils.e(message, throwable);
    }
}
