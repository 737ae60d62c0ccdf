package com.pax.nebula.sdk;

/**
 * support tells whether this resolver handles the given data; resolve also receives the channel
 * and returns a Message.
 */
interface ResponseResolver {
    boolean support(Message responseData);
    Message resolve(Message responseData, AbstractChannel channel);
}
