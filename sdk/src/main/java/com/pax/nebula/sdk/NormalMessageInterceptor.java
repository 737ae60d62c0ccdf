/*
 * Consumes responses of the Normal message type, matched ignoring case, and hands the package name
 * and message text from the JSON body to the listener. Any other type goes on to the next link of
 * the chain.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnMsgReceiveListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;

class NormalMessageInterceptor implements ResponseInterceptor {
    private final OnMsgReceiveListener listener;

    NormalMessageInterceptor(@NotNull OnMsgReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void intercept(@NotNull TransferMsg.Response response, @NotNull Chain chain) {
        if ("com.pax.nebula.message.Normal".equalsIgnoreCase(response.getType())) {
            NormalMessage.NormalResponse bodyEntity = JsonUtils.fromJson(response.getJsonData(), NormalMessage.NormalResponse.class);
            // A body that does not parse is dropped, and it reaches neither the listener nor the
            // chain.
            if (bodyEntity != null) {
                this.listener.onReceive(bodyEntity.getPackageName(), bodyEntity.getMessage());
            }
        } else {
            chain.next(response);
        }
    }
}
