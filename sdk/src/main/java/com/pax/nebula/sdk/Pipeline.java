/*
 * Contract for a chain of handlers that is added to and then fed data being read or written.
 */
package com.pax.nebula.sdk;

interface Pipeline {

    void addToPipeline(AbstractChannelHandler channelHandler);

    void fireChannelRead(Object msg);

    void fireChannelWrite(Object msg);
}
