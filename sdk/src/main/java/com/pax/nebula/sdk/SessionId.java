/*
 * Gives one random UUID string shared by all callers, created on the first getInstance call
 * through the holder class and never changed.
 */
package com.pax.nebula.sdk;

import java.util.UUID;

class SessionId {

    private final String uuid = UUID.randomUUID().toString();

    private SessionId() {
    }

    private static class Holder {
        private static final SessionId INSTANCE = new SessionId();
    }

    static SessionId getInstance() {
        return Holder.INSTANCE;
    }

    String getId() {
        return uuid;
    }
}
