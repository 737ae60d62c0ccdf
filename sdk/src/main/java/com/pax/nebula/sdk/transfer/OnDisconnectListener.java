/*
 * No-argument callback, registered and removed through TransferDevice's disconnect listener
 * methods.
 */
package com.pax.nebula.sdk.transfer;

/**
 * 连接断开监听器
 */

public interface OnDisconnectListener {
    void onDisconnect();
}
