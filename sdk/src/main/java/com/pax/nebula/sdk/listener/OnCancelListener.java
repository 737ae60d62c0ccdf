/*
 * Callback reporting a cancel outcome as a boolean; failures arrive through onError.
 */
package com.pax.nebula.sdk.listener;

public interface OnCancelListener extends OnErrorListener {
    void onCancel(boolean cancelled);
}
