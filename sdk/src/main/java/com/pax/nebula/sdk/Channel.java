/*
 * Contract for a byte link that can be opened, closed, read, written and told of errors;
 * SerialChannel overrides these same methods.
 */
package com.pax.nebula.sdk;

interface Channel {

    boolean connect();

    boolean disconnect();

    void reset();

    boolean isConnected();

    Object read();

    Object read(int length);

    boolean write(byte[] data);

    void exceptionCaught(Throwable cause);

    void onError(Exception error);

}
