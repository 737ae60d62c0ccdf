package com.pax.nebula.sdk;

interface MessageResolverProvider {

    void initResolver();

    /**
     * Chooses a resolver for the given message.
     */
    t_000O000OOo getMessageResolver(Message msg);

}
