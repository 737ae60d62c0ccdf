/*
 * Holds the SDK version that Base's request and response types start with.
 */
package com.pax.nebula.param;

public class ParamConst {
    public static final int version = 5;

    private ParamConst() {}
}
