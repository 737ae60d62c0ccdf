package com.pax.nebula.util;

import com.pax.nebula.launcher.AppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;

/**
 * Writes the program's log lines through SLF4J, the logging that Spring Boot sets up.
 */
public class LogUtil {

    private static final String PROGRAM_LOGGER = "com.pax.nebula";

    private static final Logger LOGGER = LoggerFactory.getLogger(PROGRAM_LOGGER);

    private LogUtil() {
    }

    /**
     * Applies the setting Logger.level (for example DEBUG or WARN) to the program's loggers when it
     * is present.
     */
    public static void init() {
        String level = new AppProperties().getHttpLogLevel();
        if (level != null && !level.trim().isEmpty()) {
            LoggingSystem.get(LogUtil.class.getClassLoader())
                    .setLogLevel(PROGRAM_LOGGER, LogLevel.valueOf(level.trim().toUpperCase()));
        }
    }

    public static void d(String msg) {
        LOGGER.debug(msg);
    }

    public static void e(String msg) {
        LOGGER.error(msg);
    }
}
