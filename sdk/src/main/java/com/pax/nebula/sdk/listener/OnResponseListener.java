/*
 * Generic callback handing over a non-null response of the RESPONSE type parameter.
 */
package com.pax.nebula.sdk.listener;

import org.jetbrains.annotations.NotNull;

public interface OnResponseListener<RESPONSE> {
    void onResponse(@NotNull RESPONSE response);
}
