/*
 * Shared error callback taking an integer code and an optional message.
 */
package com.pax.nebula.sdk.listener;

import org.jetbrains.annotations.Nullable;

public interface OnErrorListener {
    void onError(int code, @Nullable String message);
}
