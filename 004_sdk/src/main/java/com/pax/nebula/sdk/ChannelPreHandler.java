package com.pax.nebula.sdk;

/**
 * Takes its channel from the builder; with a null builder the channel stays unset until setBuilder
 * is given a non-null one.
 */
abstract class ChannelPreHandler implements PreHandler {
    protected AbstractChannel channel;

    public ChannelPreHandler(ChannelTypes.Builder builder) {
        setBuilder(builder);
    }

    @Override
    public void setBuilder(ChannelTypes.Builder builder) {
        if (builder != null) {
            channel = builder.getChannel();
        }
    }
}
