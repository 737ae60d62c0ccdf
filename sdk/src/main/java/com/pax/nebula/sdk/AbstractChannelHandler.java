/*
 * Base for handlers kept in a doubly linked chain: reads are passed forward through next, writes
 * backward through prev, and anything a neighbour throws is handed to this handler's
 * exceptionCaught.
 */
package com.pax.nebula.sdk;

abstract class AbstractChannelHandler implements ChannelHandler {
    private AbstractChannelHandler prev;
    private AbstractChannelHandler next;
    protected AbstractChannel channel;

    public AbstractChannelHandler(AdapterServer.Builder builder) {
        setBuilder(builder);
    }

    @Override
    public void setBuilder(AdapterServer.Builder builder) {
        // A null builder, as the pipeline's head and tail pass, leaves channel null.
        if (builder != null) {
            channel = builder.getChannel();
        }
    }


    public void setNext(AbstractChannelHandler next) {
        this.next = next;
    }

    public void setPrev(AbstractChannelHandler prev) {
        this.prev = prev;
    }

    public AbstractChannelHandler getNext() {
        return next;
    }

    public AbstractChannelHandler getPrev() {
        return prev;
    }

    public void fireNextChannelRead(Object data) {
        try {
            this.next.channelRead(data);
        } catch (Exception e) {
            exceptionCaught(e);
        }
    }

    /**
     * The write goes to prev, not next, so writes travel from the tail toward the head.
     */
    public void fireNextChannelWrite(Object data) {
        try {
            this.prev.channelWrite(data);
        } catch (Exception e) {
            exceptionCaught(e);
        }
    }
}
