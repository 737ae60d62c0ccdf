/*
 * Keeps at most one payment and one cancel in flight and ties their outcomes together. A payment
 * is sent only when none is pending, and a cancel only while a payment is pending and no cancel
 * is. A payment response ends both, failing any pending cancel. A cancel response ends the cancel
 * and, when it reports success, also fails the payment with ERR_CANCELED. Disconnects and errors
 * notify both callbacks and reset all four fields.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TransReqProcessor implements RequestProcessor {
    private static final String TAG = "TransReqProcessor";
    private final BaseNebulaClient sender;

    /**
     * Each request field and its callback field are assigned and cleared in pairs, so a non-null
     * callback implies its request is set.
     */
    @Nullable
    private TransferMsg.Request pendingPayment;
    @Nullable
    private TransferCallback paymentCallback;

    @Nullable
    private TransferMsg.Request pendingCancel;
    @Nullable
    private TransferCallback cancelCallback;

    TransReqProcessor(@NotNull BaseNebulaClient sender) {
        this.sender = sender;
    }

    @Override
    public void process(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
        LogWrapper.v(TAG + " process request: " + request);

        // Requests of any other type are ignored, and their callback is not called.
        if ("com.pax.nebula.message.Payment".equals(request.getType())) {
            // payment 请求只允许有一个在等待响应
            if (this.pendingPayment == null) {
                this.pendingPayment = request;
                this.paymentCallback = callback;
                this.sender.sendRequest(request);
            } else {
                if (callback != null) {
                    callback.onError(NebulaCode.ERR_RUNNING, "Previous request not finish");
                }
            }
        } else if ("com.pax.nebula.message.Cancel".equals(request.getType())) {
            // cancel 请求只允许有一个在等待响应, 并且payment request必须在等待响应状态
            if (this.pendingPayment != null && pendingCancel == null) {
                this.pendingCancel = request;
                this.cancelCallback = callback;
                this.sender.sendRequest(request);
            } else if (this.pendingPayment != null || pendingCancel != null) {
                if (callback != null) {
                    callback.onError(NebulaCode.ERR_CANCELING, "Previous request not finish");
                }
            } else {
                if (callback != null) {
                    callback.onError(NebulaCode.ERR_NOT_RUNNING, "Payment request not running");
                }
            }
        }
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        LogWrapper.v(TAG + " process response: " + response);

        String id = response.getId();
        // Responses are matched by id against the pending request of the same type, so stale or
        // unknown ids change nothing.
        if (id == null) {
            return;
        }

        if ("com.pax.nebula.message.Payment".equals(response.getType()) && this.pendingPayment != null
                && id.equals(this.pendingPayment.getId())) {
            if (this.paymentCallback != null) {
                this.paymentCallback.onResponse(response);
            }
            // Once the payment has completed, a pending cancel has nothing left to cancel, so it
            // fails with ERR_NOT_RUNNING before both slots are cleared.
            if (this.cancelCallback != null) {
                this.cancelCallback.onError(NebulaCode.ERR_NOT_RUNNING, "Payment request finished");
            }
            this.pendingPayment = null;
            this.paymentCallback = null;

            this.pendingCancel = null;
            this.cancelCallback = null;
        } else if ("com.pax.nebula.message.Cancel".equals(response.getType()) && this.pendingCancel != null
                && id.equals(this.pendingCancel.getId())) {
            if (this.cancelCallback != null) {
                this.cancelCallback.onResponse(response);
            }

            this.pendingCancel = null;
            this.cancelCallback = null;

            // 取消成功时, 同时结束等待中的 Payment 请求
            CancelMessage.CancelResponse responseBody = JsonUtils.fromJson(response.getJsonData(), CancelMessage.CancelResponse.class);
            // When the body does not parse or reports not canceled, the payment stays pending and
            // a new cancel may be sent.
            if (responseBody != null && responseBody.isCanceled()) {
                if (this.paymentCallback != null) {
                    this.paymentCallback.onError(NebulaCode.ERR_CANCELED, "Payment request canceled");
                }
                this.pendingPayment = null;
                this.paymentCallback = null;
            }
        }
    }

    @Override
    public void onDisconnect() {
        LogWrapper.v(TAG + " onDisconnect");
        if (this.paymentCallback != null) {
            // The pending payment's id is stored through ReconResponseProcessor before the caller
            // hears of the disconnect. This happens only when the payment was sent with a
            // callback.
            ReconResponseProcessor.getInstance().saveUUID(pendingPayment.getId());
            this.paymentCallback.onDisconnect();
        }
        if (this.cancelCallback != null) {
            this.cancelCallback.onDisconnect();
        }

        this.pendingPayment = null;
        this.paymentCallback = null;
        this.pendingCancel = null;
        this.cancelCallback = null;
    }

    @Override
    public void onError(int code, @Nullable String message) {
        LogWrapper.v(TAG + " onTransferFailed: code = " + code + ", message = " + message);
        if (this.paymentCallback != null) {
            this.paymentCallback.onError(code, message);
        }
        if (this.cancelCallback != null) {
            this.cancelCallback.onError(code, message);
        }

        this.pendingPayment = null;
        this.paymentCallback = null;
        this.pendingCancel = null;
        this.cancelCallback = null;
    }


    /**
     * Resets all four fields without notifying any callback, unlike onDisconnect and onError.
     */
    public void clear() {
        this.pendingPayment = null;
        this.paymentCallback = null;
        this.pendingCancel = null;
        this.cancelCallback = null;
    }
}
