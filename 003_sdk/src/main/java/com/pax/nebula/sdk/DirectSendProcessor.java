package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends each request at once and keeps nothing. Callbacks are never invoked, so no result, error
 * or disconnect reaches them.
 */
class DirectSendProcessor implements c_00O000OOo0 {

    private final BaseNebulaClient client;

    DirectSendProcessor(BaseNebulaClient client) {
        this.client = client;
    }

    @Override
    public void c_0000O000000o(@NotNull TransferMsg.Request request, @Nullable c_00O00O0Oo callback) {
        client.sendRequest(request);
    }

    @Override
    public void c_0000O000000o(@NotNull TransferMsg.Response response) {

    }

    @Override
    public void c_0000O000000o() {

    }

    @Override
    public void c_0000O000000o(int errorCode, @Nullable String errorMessage) {

    }
}
