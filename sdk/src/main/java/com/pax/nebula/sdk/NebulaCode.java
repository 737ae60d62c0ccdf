package com.pax.nebula.sdk;

/**
 * Result codes are 0 for success and negative for every error, so code < 0 means failure. The
 * errors run from -1 to -18, with ERR_OTHER set apart at -999. The two FLAG_ constants are a
 * separate group of positive values for payment responses, not result codes. They must not be
 * compared against the error codes.
 */
public class NebulaCode {

    private NebulaCode() {
    }

    /**
     * Success
     */
    public static final int SUCCESS = 0;
    /**
     * Hmac not pass
     */
    public static final int ERR_AUTH = -1;
    /**
     * Paysrv not found in device
     */
    public static final int ERR_NOT_FOUND = -2;
    /**
     * Paysrv is already running
     */
    public static final int ERR_RUNNING = -3;
    /**
     * Paysrv is not running
     */
    public static final int ERR_NOT_RUNNING = -4;
    /**
     * Param error
     */
    public static final int ERR_PARAM = -5;
    /**
     * Request error(format, argument)
     */
    public static final int ERR_REQUEST = -6;
    /**
     * Response error(format, argument)
     */
    public static final int ERR_RESPONSE = -7;
    /**
     * category not support
     */
    public static final int ERR_NOT_SUPPORT_CATEGORY = -8;
    /**
     * device busy
     */
    public static final int ERR_BUSY = -9;
    /**
     * not select app
     */
    public static final int ERR_SELECT_APP = -10;
    /**
     * device is disconnect
     */
    public static final int ERR_DISCONNECT = -11;
    /**
     * device is connected
     */
    public static final int ERR_CONNECTED = -12;
    /**
     * could not open device
     */
    public static final int ERR_OPEN = -13;
    /**
     * 取消
     */
    public static final int ERR_CANCELED = -14;
    /**
     * 正在更新
     */
    public static final int ERR_UPDATING = -15;
    /**
     * 正在取消
     */
    public static final int ERR_CANCELING = -16;
    /**
     * Time out
     */
    public static final int ERR_TIMEOUT = -17;
    /**
     * check driver need to update
     */
    public static final int ERR_CHECK_NOT_FOUND = -18;
    /**
     * other error
     */
    public static final int ERR_OTHER = -999;


    /**
     * 支付响应标志，标识需要ack
     */
    public static final int FLAG_PAYMENT_RESPONSE_WAIT_ACK_FLAG = 1;
    /**
     * 支付响应标志，标识ack不成功回到桌面
     */
    public static final int FLAG_PAYMENT_RESPONSE_AUTO_BACK_TO_LAUNCHER_FLAG = 2;

}
