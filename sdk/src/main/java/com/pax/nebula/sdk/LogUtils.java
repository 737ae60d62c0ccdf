/*
 * Routes SDK log messages to one swappable Logger, gated by a global on/off switch. Every method
 * is synchronized on the class, so switching loggers never interleaves with logging. A default
 * logger, registered through setDefaultLogger, is used until a custom one is set. Passing null to
 * setLogger falls back to that default.
 */
package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogUtils {

    @Nullable
    private static Logger defaultLogger = null;
    @Nullable
    private static Logger logger = null;

    private static boolean isAllowLog = true;

    private LogUtils() {
    }

    /**
     * Fills logger only when none is set yet, so a custom logger installed earlier is kept.
     */
    static synchronized void setDefaultLogger(@NotNull Logger logger) {
        defaultLogger = logger;
        if (LogUtils.logger == null) {
            LogUtils.logger = logger;
        }
    }

    static synchronized boolean isAllowLog() {
        return isAllowLog;
    }

    public static synchronized void setAllowLog(boolean allowLog) {
        isAllowLog = allowLog;
    }

    public static synchronized void setLogger(@Nullable Logger customLogger) {
        if (customLogger == null) {
            logger = defaultLogger;
            return;
        }
        logger = customLogger;
    }

    static synchronized void v(@NotNull String message) {
        // Verbose messages are dropped
    }

    /**
     * Each level does nothing when logging is switched off or no logger is set, for example before
     * any default was registered.
     */
    static synchronized void d(@NotNull String message) {
        if (isAllowLog && logger != null) {
            logger.debug(message);
        }
    }

    static synchronized void w(@NotNull String message) {
        if (isAllowLog && logger != null) {
            logger.warn(message);
        }
    }

    static synchronized void e(@NotNull String message) {
        if (isAllowLog && logger != null) {
            logger.error(message, null);
        }
    }

    static synchronized void e(@NotNull String message, @Nullable Throwable throwable) {
        if (isAllowLog && logger != null) {
            logger.error(message, throwable);
        }
    }

}
