/*
 * Turns the device's reply to an application query into calls on the query listener. A non-success
 * return code, an unparsable body or an empty app list each become onError, and only a non-empty
 * list reaches onQuery.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnQueryAppListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class QueryAppCallback implements TransferCallback {
    private final OnQueryAppListener listener;

    QueryAppCallback(@NotNull OnQueryAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        if (response.getRetCode() != NebulaCode.SUCCESS) {
            this.listener.onError(response.getRetCode(), response.getErrMsg());
            return;
        }

        QueryAppMessage.QueryAppResponse responseBody = JsonUtils.fromJson(response.getJsonData(), QueryAppMessage.QueryAppResponse.class);
        if (responseBody == null) {
            this.listener.onError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
            return;
        }

        List<QueryAppData> dataList = responseBody.getAppDataList();
        // A null list and an empty list are treated alike, so onQuery never receives an empty
        // list.
        if (dataList == null || dataList.isEmpty()) {
            this.listener.onError(NebulaCode.ERR_NOT_FOUND, "Cannot find application");
        } else {
            this.listener.onQuery(dataList);
        }
    }

    /**
     * Disconnects are reported through the same onError path with ERR_DISCONNECT, so the listener
     * needs no separate disconnect handler.
     */
    @Override
    public void onDisconnect() {
        this.listener.onError(NebulaCode.ERR_DISCONNECT, "Device disconnect");
    }

    @Override
    public void onError(int code, @Nullable String message) {
        this.listener.onError(code, message);
    }
}
