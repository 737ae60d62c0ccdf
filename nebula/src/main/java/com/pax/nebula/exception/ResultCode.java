/*
 * Shared table of integer result codes and matching status text. 200 marks success, every failure
 * code is negative, and the strings supply human-readable messages paired with codes by name.
 */
package com.pax.nebula.exception;

public interface ResultCode {
    int SUCCESS_CODE = 200;
    String STR_SUBSCRIBE = "subscribe success";
    String STR_MESSAGE = "sendMessage success";

    String STR_REQUEST = "createRequest success";
    String STR_RECEIVE = "receive success";
    int ERROR_BILL = -10;
    String STR_ERROR_BILL = "syncBill error";
    String DATA_FORMAT_ERROR = "Parameter format error";

    int ERROR_CODE = -1;
    String STR_ERROR_REQUEST = "createRequest error";
    int ERROR_SUBSCRIBE = -9;
    String STR_ERROR_SUBSCRIBE = "subscribe error";
    int ERROR_BINDING = -11;

    String STR_ERROR_BINDING = "binding error";

    String STR_BINDING = "binding success";

    String STR_ERROR_BINDING_NETWORK = "network error or server error";

    int ERROR_GETMQTT = -12;

    String STR_ERROR_GETMQTT = "Parameter retrieval error";

    /**
     * Codes -111 to -120 form a block declared out of numeric order, with -118 before -117 and
     * -119. Every value in this interface is distinct, so a new code must pick an unused number.
     */
    int ERROR_CONNECT = -111;
    int ERROR_COM_PORT_CONFIG = -112;
    int ERROR_CANCEL_TRANS = -113;
    int DISCONNECTED = -2;
    int ERROR_PORT_DETECT_NOTF = -114;
    int ERROR_PORT_MORE_PAX_DO = -115;
    int ERROR_JSON_STR_EX = -116;
    String MSG_JSON_FORMAT_ERROR = "Invalid JSON";
    int ERROR_USB_RE_CON = -118;

    int RECONNECT_QUERY_ERROR_CODE = -117;

    int RECONNECT_QUERY_TIMEOUT_CODE = -119;

    int ERROR_TIMEOUT_TRANS_REQ = -120;
}
