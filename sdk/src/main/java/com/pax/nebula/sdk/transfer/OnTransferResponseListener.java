/*
 * Installed via TransferDevice.setOnResponseListener; receives a non-null TransferMsg.Response or
 * an error code with message.
 */
package com.pax.nebula.sdk.transfer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OnTransferResponseListener {
    void onResponse(@NotNull TransferMsg.Response response);
    void onError(int errorCode, @Nullable String errorMsg);

}
