/*
 * Defines a device link with a non-null identifier: start and stop control it, and request sends a
 * TransferMsg.Request whose outcome reaches the response listener.
 */
package com.pax.nebula.sdk.transfer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransferDevice {
    @NotNull
    String getIdentifier();

    void start();
    void stop();

    void reset();

    boolean isConnected();

    void request(@NotNull TransferMsg.Request request);

    /**
     * One settable slot, unlike the add and remove listener pairs below.
     */
    void setOnResponseListener(@Nullable OnTransferResponseListener listener);

    void addOnConnectListener(@NotNull OnConnectListener listener);
    void removeOnConnectListener(@NotNull OnConnectListener listener);
    void addOnDisconnectListener(@NotNull OnDisconnectListener listener);
    void removeOnDisconnectListener(@NotNull OnDisconnectListener listener);
}
