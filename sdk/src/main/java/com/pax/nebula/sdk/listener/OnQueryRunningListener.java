/*
 * Delivers a boolean running-state query result; failures go through onError.
 */
package com.pax.nebula.sdk.listener;

public interface OnQueryRunningListener extends OnErrorListener {
    void onQuery(boolean running);
}
