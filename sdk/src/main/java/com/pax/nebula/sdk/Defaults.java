/*
 * Default connect, read and write timeouts, each 20 * 1000 = 20000, and an interval of 100.
 */
package com.pax.nebula.sdk;

class Defaults {
    static final int DEFAULT_CONNECT_TIMEOUT = 20 * 1000;
    static final int DEFAULT_READ_TIMEOUT = 20 * 1000;
    static final int DEFAULT_WRITE_TIMEOUT = 20 * 1000;
    static final int DEFAULT_INTERVAL = 100;
}
