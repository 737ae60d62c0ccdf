/*
 * Receives a message and its sender; both arguments may be null.
 */
package com.pax.nebula.sdk.listener;

import org.jetbrains.annotations.Nullable;

public interface OnMsgReceiveListener {
    void onReceive(@Nullable String sender, @Nullable String msg);
}
