/*
 * Callback signalling an app launch, inheriting onError for failure reports.
 */
package com.pax.nebula.sdk.listener;

public interface OnLaunchAppListener extends OnErrorListener {
    void onLaunch();
}
