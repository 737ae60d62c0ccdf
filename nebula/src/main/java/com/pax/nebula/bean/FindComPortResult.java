package com.pax.nebula.bean;

/**
 * Result of the serial port search: retCode 100 with the port name in msg, or an error code with its text.
 */
public class FindComPortResult {
    private int retCode;
    private String msg;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "FindComPortResult{" +
                "retCode=" + retCode +
                ", msg='" + msg + '\'' +
                '}';
    }
}
