/*
 * Holds SDK-wide constants: the SDK version number and a default timeout of 5000 ms.
 */
package com.pax.nebula.sdk;

public class NebulaConst {

    private NebulaConst() {
    }

    /**
     * SDK Version
     */
    public static final int VERSION = 5;

    /**
     * 默认的超时
     */
    static final int DEFAULT_TIMEOUT = 5 * 1000;
}
