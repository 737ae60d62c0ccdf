/*
 * Lets callers supply their own way of running the SDK's background work in place of the default
 * pool.
 */
package com.pax.nebula.sdk;

import org.jetbrains.annotations.NotNull;

public interface ThreadDelegate {

    void runOnBackground(@NotNull Runnable work);
}
