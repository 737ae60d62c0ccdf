package com.pax.nebula.sdk;

interface Pipeline {

    /**
     * Handlers are added one at a time; fire methods pass messages through the pipeline.
     */
    void addToPipeline(t_000O00000o channelHandler);

    void fireChannelRead(Object msg);

    void fireChannelWrite(Object msg);
}
