package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferDevice;

public class ServerChannel extends c_000O00000o {

    /**
     * Both constructors only choose the app id. This one takes it from
     * c_0000O000000o.c_0000O000000o().c_000O00000Oo().
     */
    public ServerChannel(TransferDevice transferDevice) {
        super(c_0000O000000o.c_0000O000000o().c_000O00000Oo(), transferDevice);
    }

    public ServerChannel(String AppId, TransferDevice transferDevice) {
        super(AppId, transferDevice);
    }
}
