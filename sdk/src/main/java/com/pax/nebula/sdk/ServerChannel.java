package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferDevice;

public class ServerChannel extends BaseNebulaClient {

    /**
     * Both constructors only choose the app id. This one takes it from
     * SessionId.getInstance().getId().
     */
    public ServerChannel(TransferDevice transferDevice) {
        super(SessionId.getInstance().getId(), transferDevice);
    }

    public ServerChannel(String appId, TransferDevice transferDevice) {
        super(appId, transferDevice);
    }
}
