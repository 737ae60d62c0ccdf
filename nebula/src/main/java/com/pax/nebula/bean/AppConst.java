/*
 * Holds fixed strings for use elsewhere: a log tag, the "voucherNo" query key, a query category
 * name, and status or error texts for disconnects, reconnect-and-query failures and request
 * timeouts.
 */
package com.pax.nebula.bean;

public class AppConst {
    public final static String MSG_RECON_LOG_TAG = "log_recon:";
    public final static String DEVICE_DISCONNECT = "Device disconnect";
    public final static String MSG_RECON_QUERY_KEY = "voucherNo";
    public final static String Query_Category_Str = "com.pax.payment.QueryStatus";
    public final static String MSG_USB_RECONNECTING_ERROR = "The connection was disconnected during the transaction and is being attempted to reconnect.";
    public final static String MSG_CONNECT_ERROR = "connect error";
    public final static String MSG_RECONNECT_QUERY_ERROR = "Reconnection and query error";
    public final static String MSG_RECONNECT_QUERY_TIMEOUT = "Reconnection and query timeout";
    public final static String MSG_TIMEOUT_TRANS_REQ = "Transaction request timeout";
    
}
