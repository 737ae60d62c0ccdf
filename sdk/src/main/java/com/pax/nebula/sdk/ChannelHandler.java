/*
 * Contract for a handler that takes builder settings and receives data that was read, written or
 * failed.
 */
package com.pax.nebula.sdk;

interface ChannelHandler {

    void setBuilder(AdapterServer.Builder builder);

    void channelRead(Object data);

    void channelWrite(Object msg);

    void exceptionCaught(Throwable cause);

}
