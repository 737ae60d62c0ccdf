/*
 * Lazily created process-wide singleton that relays an ECR-initiated connection event to at most
 * one EcrInvokeConn listener; connectByEcr does nothing until setConnListener supplies one, and
 * each later call replaces it.
 */
package com.pax.nebula.sdk;

public class ConnectedNotify {
    private static class SingletonHolder {
        private static final ConnectedNotify INSTANCE = new ConnectedNotify();
    }

    private ConnectedNotify() {
    }

    public static ConnectedNotify getInstance() {
        return ConnectedNotify.SingletonHolder.INSTANCE;
    }

    private EcrInvokeConn connListener;

    public void connectByEcr() {
        if (connListener != null) {
            connListener.connectBy();
        }
    }

    public void setConnListener(EcrInvokeConn connListener) {
        this.connListener = connListener;
    }

    public interface EcrInvokeConn {
        void connectBy();
    }
}
