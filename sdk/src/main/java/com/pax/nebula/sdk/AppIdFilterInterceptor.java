/*
 * Lets a response continue down the chain only when its app id matches this client's, ignoring
 * case.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;

class AppIdFilterInterceptor implements ResponseInterceptor {

    private final String appId;

    AppIdFilterInterceptor(@NotNull String appId) {
        this.appId = appId;
    }

    @Override
    public void intercept(@NotNull TransferMsg.Response response, @NotNull Chain chain) {
        // A response with a null app id never matches.
        if (appId.equalsIgnoreCase(response.getAppId())) {
            chain.next(response);
        }
    }
}
