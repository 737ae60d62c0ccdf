/*
 * Links a fixed head and tail with added handlers between them: reads enter at the head and move
 * toward the tail, writes enter at the tail and move toward the head. The head drops writes and
 * the tail drops reads, so each ends its direction; both ignore exceptions.
 */
package com.pax.nebula.sdk;

class ChannelPipeline implements Pipeline {
    private final HeadHandler head;
    private final TailHandler tail;

    public ChannelPipeline() {
        this.head = new HeadHandler();
        this.tail = new TailHandler();
        this.head.setNext(this.tail);
        this.tail.setPrev(this.head);
    }

    @Override
    public void addToPipeline(AbstractChannelHandler handler) {
        // Inserts just before the tail, so handlers see reads in the order added and writes in
        // reverse; adding A then B gives head, A, B, tail.
        AbstractChannelHandler last = this.tail.getPrev();
        handler.setPrev(last);
        handler.setNext(this.tail);
        last.setNext(handler);
        this.tail.setPrev(handler);
    }

    @Override
    public void fireChannelRead(Object data) {
        // A null or empty byte array is not read; it starts a write of null from the tail instead.
        if (data == null) {
            this.fireChannelWrite(null);
        } else if (data instanceof byte[] && ((byte[]) data).length == 0) {
            this.fireChannelWrite(null);
        } else {
            this.head.channelRead(data);
        }

    }

    @Override
    public void fireChannelWrite(Object data) {
        this.tail.channelWrite(data);
    }

    static class HeadHandler extends AbstractChannelHandler {
        public HeadHandler() {
            super(null);
        }

        @Override
        public void channelRead(Object data) {
            this.fireNextChannelRead(data);
        }

        @Override
        public void channelWrite(Object data) {
        }

        @Override
        public void exceptionCaught(Throwable throwable) {
        }
    }

    static class TailHandler extends AbstractChannelHandler {
        public TailHandler() {
            super(null);
        }

        @Override
        public void channelRead(Object data) {
        }

        @Override
        public void channelWrite(Object data) {
            this.fireNextChannelWrite(data);
        }

        @Override
        public void exceptionCaught(Throwable throwable) {
        }
    }
}
