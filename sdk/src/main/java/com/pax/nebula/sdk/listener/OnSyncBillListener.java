/*
 * onSync carries no data; failures are reported through the inherited onError.
 */
package com.pax.nebula.sdk.listener;

/**
 * 同步账单回调
 */

public interface OnSyncBillListener extends OnErrorListener {
    void onSync();
}
