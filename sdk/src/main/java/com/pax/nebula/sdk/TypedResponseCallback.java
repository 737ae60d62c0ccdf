/*
 * Decodes a successful response in two steps and delivers the inner result to a typed listener,
 * sending every failure to the error listener. The outer JSON is read as a PaymentResponse whose
 * jsonData holds the payload, and that payload is then parsed into responseClass. Return codes
 * other than SUCCESS, parse failures, disconnects and transfer errors all end in onError.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnErrorListener;
import com.pax.nebula.sdk.listener.OnResponseListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypedResponseCallback<RESPONSE> implements TransferCallback {
    private final Class<RESPONSE> responseClass;
    private final OnResponseListener<RESPONSE> responseListener;
    private final OnErrorListener errorListener;

    TypedResponseCallback(Class<RESPONSE> responseClass, OnResponseListener<RESPONSE> responseListener, OnErrorListener errorListener) {
        this.responseClass = responseClass;
        this.responseListener = responseListener;
        this.errorListener = errorListener;
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        if (response.getRetCode() != NebulaCode.SUCCESS) {
            this.errorListener.onError(response.getRetCode(), response.getErrMsg());
            return;
        }

        PaymentMessage.PaymentResponse responseBody = JsonUtils.fromJson(response.getJsonData(), PaymentMessage.PaymentResponse.class);
        if (responseBody == null) {
            this.errorListener.onError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
            return;
        }

        Object result;
        // Asking for String skips the second parse and passes the payload through as it is. The
        // class names are compared ignoring case.
        if (String.class.getName().equalsIgnoreCase(responseClass.getName())) {
            result = responseBody.getJsonData();
        } else {
            result = JsonUtils.fromJson(responseBody.getJsonData(), responseClass);
        }

        // A payload that parses to null is reported as ERR_RESPONSE, the same code as an
        // unparsable outer body.
        if (result == null) {
            this.errorListener.onError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
        } else {
            this.responseListener.onResponse((RESPONSE) result);
        }
    }

    @Override
    public void onDisconnect() {
        this.errorListener.onError(NebulaCode.ERR_DISCONNECT, "Device disconnect");
    }

    @Override
    public void onError(int code, @Nullable String message) {
        this.errorListener.onError(code, message);
    }
}
