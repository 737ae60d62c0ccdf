/*
 * Singleton interceptor that logs the SDK version carried by each response, warns when it differs
 * from NebulaConst.VERSION, and always passes the response on.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;

class VersionCheckInterceptor implements ResponseInterceptor {

    private VersionCheckInterceptor() {
    }

    /**
     * The holder class delays creating the instance until getInstance first runs, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class Holder {
        private static final VersionCheckInterceptor INSTANCE = new VersionCheckInterceptor();
    }

    public static VersionCheckInterceptor getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void intercept(@NotNull TransferMsg.Response response, @NotNull Chain chain) {
        LogWrapper.d("Response SDK version: " + response.getSdkVersion());
        if (NebulaConst.VERSION != response.getSdkVersion()) {
            LogWrapper.w("Server SDK version:5 Launcher SDK version:" + response.getSdkVersion());
        }
        chain.next(response);
    }
}
