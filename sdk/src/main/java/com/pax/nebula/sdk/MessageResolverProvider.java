/*
 * Contract to set up resolvers, then pick the ResponseResolver that handles a given Message.
 */
package com.pax.nebula.sdk;

interface MessageResolverProvider {

    void initResolver();

    ResponseResolver getMessageResolver(Message msg);

}
