/*
 * No-argument callback, registered through TransferDevice.addOnConnectListener and removed with
 * removeOnConnectListener.
 */
package com.pax.nebula.sdk.transfer;

public interface OnConnectListener {
    void onConnect();
}
