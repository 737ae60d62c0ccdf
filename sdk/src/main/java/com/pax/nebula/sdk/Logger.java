package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log sink installed with LogUtils.setLogger. verbose has an empty default and LogUtils never
 * calls it, so implementors need only debug, warn and error.
 */
public interface Logger {

    /**
     * Verbose
     *
     * @param log log string
     */
    @Deprecated
    default void verbose(@NotNull String log) {

    }

    /**
     * Debug
     *
     * @param log log string
     */
    void debug(@NotNull String log);

    /**
     * Warn
     *
     * @param log log string
     */
    void warn(@NotNull String log);

    /**
     * Error
     *
     * @param log       log string
     * @param throwable throwable
     */
    void error(@NotNull String log, @Nullable Throwable throwable);
}
