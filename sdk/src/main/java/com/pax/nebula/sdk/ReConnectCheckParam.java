/*
 * Plain holder for a single string field, read and written through its getter and setter.
 */
package com.pax.nebula.sdk;

public class ReConnectCheckParam {
    private String yuzhizhe_is_reconnect_check;

    public String getYuzhizhe_is_reconnect_check() {
        return yuzhizhe_is_reconnect_check;
    }

    public void setYuzhizhe_is_reconnect_check(String yuzhizhe_is_reconnect_check) {
        this.yuzhizhe_is_reconnect_check = yuzhizhe_is_reconnect_check;
    }
}
