/*
 * Sends each request straight to the device through the client's one-argument sendRequest and
 * drops the callback; responses, disconnects and errors are ignored, so this processor never
 * invokes a callback.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DirectSendProcessor implements RequestProcessor {

    private final BaseNebulaClient client;

    DirectSendProcessor(BaseNebulaClient client) {
        this.client = client;
    }

    @Override
    public void process(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
        client.sendRequest(request);
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onError(int errorCode, @Nullable String errorMessage) {

    }
}
