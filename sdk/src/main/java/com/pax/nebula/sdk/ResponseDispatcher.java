/*
 * Adapts channel results and failures to an optional OnTransferResponseListener: callback turns a
 * JSON string into a TransferMsg.Response, and onFailure maps failure messages to error codes.
 * With no listener set, everything is dropped. Both notify methods lock on this dispatcher, so
 * listener calls from different threads do not overlap.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.OnTransferResponseListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns raw channel results into OnTransferResponseListener calls; only String results are parsed
 * as JSON Message, and anything else is reported as error -7.
 */
class ResponseDispatcher implements AdapterServer.ChannelCallback {
    /**
     * Implement SDK responses through listener
     */
    @Nullable
    private OnTransferResponseListener listener;

    /**
     * Passing null silences all further results and failures.
     */
    void setListener(@Nullable OnTransferResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void callback(Object result) {
        // Any non-String result, null included, is reported as ERR_RESPONSE without parsing.
        if (result instanceof String) {
            String response = (String) result;
            LogWrapper.d("Receive: " + response);

            Message responseData = JsonUtils.fromJson(response, Message.class);
            // A null parse result gets the same error as a non-String result.
            if (responseData == null) {
                notifyError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
            } else {
                TransferMsg.Response transferResponse = new TransferMsg.Response();
                transferResponse.setRetCode(responseData.getCode());
                transferResponse.setErrMsg(responseData.getMessage());

                transferResponse.setSdkVersion(responseData.getSdkVersion());
                transferResponse.setAppId(responseData.getAppId());
                transferResponse.setId(responseData.getId());
                transferResponse.setTime(responseData.getTime());

                // The message's dataType becomes the response type and its data becomes jsonData.
                transferResponse.setType(responseData.getDataType());
                transferResponse.setJsonData(responseData.getData());

                LogWrapper.d("Response: " + transferResponse);
                notifyResponse(transferResponse);
            }
        } else {
            notifyError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
        }
    }

    @Override
    public void onFailure(String message) {
        if (listener != null) {
            // Both known messages are compared ignoring case and map to ERR_REQUEST; any other
            // message, null included, is passed on unchanged with ERR_OTHER.
            if (ProtocolConstants.WRITE_FAILURE.equalsIgnoreCase(message)) {
                notifyError(NebulaCode.ERR_REQUEST, "Send request failed");
            } else if (ProtocolConstants.ACK_RESPONSE_TIMEOUT.equalsIgnoreCase(message)) {
                notifyError(NebulaCode.ERR_REQUEST, "Send request timeout");
            } else {
                notifyError(NebulaCode.ERR_OTHER, message);
            }
        }
    }

    private synchronized void notifyResponse(@NotNull TransferMsg.Response response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private synchronized void notifyError(int errCode, @Nullable String errMsg) {
        if (listener != null) {
            listener.onError(errCode, errMsg);
        }
    }
}
