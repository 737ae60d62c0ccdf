/*
 * Receives the outcome of one request: a parsed response, a device disconnect, or a transfer error
 * code with a message.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface TransferCallback {
    void onResponse(@NotNull TransferMsg.Response response);

    void onDisconnect();

    void onError(int code, @Nullable String message);
}
