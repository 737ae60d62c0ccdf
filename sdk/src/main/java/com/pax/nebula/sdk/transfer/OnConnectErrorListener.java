/*
 * Receives an optional exception describing a connect error; it may be null.
 */
package com.pax.nebula.sdk.transfer;

import org.jetbrains.annotations.Nullable;

public interface OnConnectErrorListener {
    void onError(@Nullable Exception e);
}
