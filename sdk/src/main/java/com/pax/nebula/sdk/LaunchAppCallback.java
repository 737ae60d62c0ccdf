/*
 * Maps a launch request's outcome onto an OnLaunchAppListener: a return code other than
 * NebulaCode.SUCCESS goes to onError with the response's code and message, success to onLaunch, a
 * disconnect to onError with ERR_DISCONNECT, and transfer errors are forwarded unchanged.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnLaunchAppListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LaunchAppCallback implements TransferCallback {

    private final OnLaunchAppListener listener;

    LaunchAppCallback(@NotNull OnLaunchAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        if (response.getRetCode() != NebulaCode.SUCCESS) {
            listener.onError(response.getRetCode(), response.getErrMsg());
        } else {
            listener.onLaunch();
        }
    }

    @Override
    public void onDisconnect() {
        listener.onError(NebulaCode.ERR_DISCONNECT, "Device disconnect");
    }

    @Override
    public void onError(int errorCode, @Nullable String errorMessage) {
        listener.onError(errorCode, errorMessage);
    }
}
