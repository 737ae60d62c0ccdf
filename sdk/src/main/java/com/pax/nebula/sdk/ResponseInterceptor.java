package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;

/**
 * The response passed to chain.next is the one that continues down the chain. It can be the
 * received object, modified, or another instance.
 */
public interface ResponseInterceptor {

    /**
     * 在收到支付响应，传递给业务回调前，可拦截该支付响应，对其进行修改
     *
     * @param response 支付响应
     * @param chain 责任链，调用 {@link Chain#next(TransferMsg.Response)} 方法向下传递支付响应
     */
    void intercept(@NotNull TransferMsg.Response response, @NotNull Chain chain);

    interface Chain {

        /**
         * 向责任链下一节点传递支付响应，并在该方法返回后，再将支付响应回传给业务方（进入其回调方法）
         *
         * @param response 支付响应
         */
        void next(@NotNull TransferMsg.Response response);
    }

}
