/*
 * Process-wide registry of connect and disconnect listeners. The holder-class idiom builds the
 * single instance on the first getInstance call. Registration ignores null and duplicate
 * listeners, and notification calls each listener in the order it was added.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

class ConnectionListeners {
    private final List<OnConnectListener> connectListeners = new LinkedList<>();
    private final List<OnDisconnectListener> disconnectListeners = new LinkedList<>();

    private ConnectionListeners() {
    }

    private static class SingletonHolder {
        private static final ConnectionListeners INSTANCE = new ConnectionListeners();
    }

    static ConnectionListeners getInstance() {
        return ConnectionListeners.SingletonHolder.INSTANCE;
    }

    void notifyConnect() {
        // Iterating over a copy lets a listener add or remove listeners from inside onConnect
        // without disturbing this loop; such changes apply from the next notification.
        for (OnConnectListener listener : new LinkedList<>(connectListeners)) {
            listener.onConnect();
        }
    }

    void addConnectListener(@Nullable OnConnectListener listener) {
        // contains uses equals, so a listener added twice is held once and removed by a single
        // call.
        if (listener != null && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    void removeConnectListener(@Nullable OnConnectListener listener) {
        if (listener != null) {
            connectListeners.remove(listener);
        }
    }

    void notifyDisconnect() {
        for (OnDisconnectListener listener : new LinkedList<>(disconnectListeners)) {
            listener.onDisconnect();
        }
    }

    void addDisconnectListener(@Nullable OnDisconnectListener listener) {
        if (listener != null && !disconnectListeners.contains(listener)) {
            disconnectListeners.add(listener);
        }
    }

    void removeDisconnectListener(@Nullable OnDisconnectListener listener) {
        if (listener != null) {
            disconnectListeners.remove(listener);
        }
    }
}
