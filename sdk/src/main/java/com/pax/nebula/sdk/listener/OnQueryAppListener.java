/*
 * Delivers queried apps as a non-null QueryAppData list, or errors via onError.
 */
package com.pax.nebula.sdk.listener;

import com.pax.nebula.sdk.QueryAppData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface OnQueryAppListener extends OnErrorListener {
    void onQuery(@NotNull List<QueryAppData> apps);
}
