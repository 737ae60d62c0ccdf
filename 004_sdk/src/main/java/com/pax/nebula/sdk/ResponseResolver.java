package com.pax.nebula.sdk;

/**
 * support tells whether this resolver handles the given data; resolve also receives the channel
 * and returns a ResponseData.
 */
interface ResponseResolver {
    boolean support(ResponseData responseData);
    ResponseData resolve(ResponseData responseData, AbstractChannel channel);
}
