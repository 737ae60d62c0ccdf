/*
 * Translates a cancel request's outcome for an OnCancelListener: a non-success return code or
 * failed parse becomes onError, a parsed body becomes onCancel with its flag, and a disconnect
 * becomes onError with ERR_DISCONNECT.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnCancelListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CancelCallback implements TransferCallback {

    private final OnCancelListener listener;

    CancelCallback(@NotNull OnCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        // The response's own code and message are passed on; the JSON body is not read.
        if (response.getRetCode() != NebulaCode.SUCCESS) {
            listener.onError(response.getRetCode(), response.getErrMsg());
            return;
        }
        CancelMessage.CancelResponse cancelResponse = JsonUtils.fromJson(response.getJsonData(), CancelMessage.CancelResponse.class);
        // A null parse result is reported as ERR_RESPONSE rather than treated as not canceled.
        if (cancelResponse == null) {
            listener.onError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
            return;
        }
        listener.onCancel(cancelResponse.isCanceled());
    }

    @Override
    public void onDisconnect() {
        listener.onError(NebulaCode.ERR_DISCONNECT, "Device disconnect");

    }

    @Override
    public void onError(int errorCode, @Nullable String errorMsg) {
        listener.onError(errorCode, errorMsg);

    }
}
