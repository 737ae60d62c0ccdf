/*
 * Base transport for a channel, which it takes from the builder when one is given; AbstractChannel
 * reads raw data and sends commands through it.
 */
package com.pax.nebula.sdk;

abstract class ChannelPreHandler implements Transporter {
    protected AbstractChannel channel;

    public ChannelPreHandler(AdapterServer.Builder builder) {
        setBuilder(builder);
    }

    @Override
    public void setBuilder(AdapterServer.Builder builder) {
        if (builder != null) {
            channel = builder.getChannel();
        }
    }
}
