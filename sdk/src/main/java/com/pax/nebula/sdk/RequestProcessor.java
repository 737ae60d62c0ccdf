/*
 * Contract for a per-family request strategy: process sends a request with its optional callback,
 * and the other methods deliver responses, disconnects and transfer errors.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface RequestProcessor {
    void process(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback);

    void onResponse(@NotNull TransferMsg.Response response);

    void onDisconnect();

    void onError(int code, @Nullable String message);
}
