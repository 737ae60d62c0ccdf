package com.pax.nebula.sdk;

interface ChannelHandler {

    /**
     * Settings reach each handler through this builder, as with Transporter.
     */
    void setBuilder(t_00O0000oO.t_0000O000000o builder);

    void channelRead(Object data);

    void channelWrite(Object msg);

    void exceptionCaught(Throwable cause);

}
