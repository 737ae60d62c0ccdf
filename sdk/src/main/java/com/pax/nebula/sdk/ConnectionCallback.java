package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.OnConnectErrorListener;
import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;

import org.jetbrains.annotations.Nullable;

/**
 * Forwards channel events to optional app listeners; connect and disconnect are also passed on to
 * ConnectionListeners.
 */
class ConnectionCallback implements AdapterServer.ServerCallback {

    private OnConnectListener connectListener;
    private OnDisconnectListener disconnectListener;
    private OnConnectErrorListener connectErrorListener;

    void setOnConnectListener(@Nullable OnConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    void setOnDisconnectListener(@Nullable OnDisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    void setOnConnectErrorListener(@Nullable OnConnectErrorListener connectErrorListener) {
        this.connectErrorListener = connectErrorListener;
    }

    @Override
    public void onConnect() {
        LogWrapper.d("ECR onConnect");
        if (connectListener != null) {
            connectListener.onConnect();
        }

        // ConnectionListeners is called after the listener, and also when no listener is set.
        ConnectionListeners.getInstance().notifyConnect();
    }

    @Override
    public void onDisconnect() {
        LogWrapper.d("ECR onDisconnect");
        if (disconnectListener != null) {
            disconnectListener.onDisconnect();
        }

        ConnectionListeners.getInstance().notifyDisconnect();
    }

    @Override
    public void onError(Exception exception) {
        // Errors reach only the listener, never ConnectionListeners.
        LogWrapper.e("ECR onError", exception);
        if (connectErrorListener != null) {
            connectErrorListener.onError(exception);
        }
    }
}
