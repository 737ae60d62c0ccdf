/*
 * Walks a response through the interceptor list, one interceptor per next call, and hands it to
 * the router once the list is exhausted. Each interceptor continues the walk by calling next
 * itself, so an interceptor that does not call it ends delivery there.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class ResponseChain implements ResponseInterceptor.Chain {
    private final RequestRouter router;
    private final List<ResponseInterceptor> interceptors;
    private int index = 0;

    ResponseChain(RequestRouter router, @NotNull List<ResponseInterceptor> interceptors) {
        this.router = router;
        this.interceptors = interceptors;
    }

    @Override
    public void next(@NotNull TransferMsg.Response response) {
        ResponseInterceptor interceptor = null;
        synchronized (this) {
            if (this.interceptors.isEmpty() || this.index >= this.interceptors.size()) {
                // An empty or fully walked list ends in router dispatch, which is run through
                // ThreadUtils.runOnBackground.
                ThreadUtils.runOnBackground(() -> router.dispatch(response));
                return;
            }
            try {
                interceptor = this.interceptors.get(this.index);
            } catch (Exception e) {
                LogWrapper.e("Get interceptor failed", e);
            }
        }

        if (interceptor == null) {
            LogWrapper.e("Cannot get interceptor");
            return;
        }

        this.index++;
        interceptor.intercept(response, this);
    }
}
