/*
 * Adapts the transport callbacks of a running-state query into listener calls. A successful,
 * parsable reply delivers its running flag through onQuery, while a disconnect or a transport
 * error reaches onError.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnQueryRunningListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unwraps a running-state query. A nonzero return code goes to onError with its code and message
 * unchanged. An unparsable body becomes -7.
 */
class QueryRunningCallback implements TransferCallback {
    private final OnQueryRunningListener listener;

    QueryRunningCallback(OnQueryRunningListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        if (response.getRetCode() != NebulaCode.SUCCESS) {
            this.listener.onError(response.getRetCode(), response.getErrMsg());
            return;
        }

        QueryRunningMessage.QueryRunningResponse responseBody = JsonUtils.fromJson(response.getJsonData(), QueryRunningMessage.QueryRunningResponse.class);
        if (responseBody == null) {
            this.listener.onError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
        } else {
            // onQuery is the only success path, and it gets just the boolean from isRunning.
            this.listener.onQuery(responseBody.isRunning());
        }
    }

    @Override
    public void onDisconnect() {
        // A disconnect carries no code of its own, so it is reported as ERR_DISCONNECT with a
        // fixed message.
        this.listener.onError(NebulaCode.ERR_DISCONNECT, "Device disconnect");
    }

    @Override
    public void onError(int code, @Nullable String message) {
        // Transport errors pass through with their code and message unchanged, and the message may
        // be null.
        this.listener.onError(code, message);
    }
}
