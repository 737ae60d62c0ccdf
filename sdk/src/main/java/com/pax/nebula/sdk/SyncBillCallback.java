/*
 * Maps a bill-sync outcome onto an OnSyncBillListener, used by sendBill only when a listener is
 * given: a non-success return code becomes onError with the response's code and message, success
 * becomes onSync, a disconnect becomes onError with ERR_DISCONNECT, and transfer errors pass
 * through unchanged.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnSyncBillListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SyncBillCallback implements TransferCallback {

    private final OnSyncBillListener listener;

    SyncBillCallback(@NotNull OnSyncBillListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        if (response.getRetCode() != NebulaCode.SUCCESS) {
            listener.onError(response.getRetCode(), response.getErrMsg());
        } else {
            listener.onSync();
        }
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
