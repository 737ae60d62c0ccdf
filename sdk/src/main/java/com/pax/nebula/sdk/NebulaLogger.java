package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows Logger so that verbose messages are never null.
 */
interface NebulaLogger extends Logger {

    /**
     * Overrides {@link Logger#verbose} with a non-null parameter.
     */
    @Override
    void verbose(@NotNull String log);
}
