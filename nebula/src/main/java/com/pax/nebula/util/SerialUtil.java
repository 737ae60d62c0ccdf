/*
 * Picks the device's serial port from every port jSerialComm reports. Ports are first matched by
 * descriptive name with whitespace removed, and only while no name match has been found are ports
 * also matched by USB vendor and product ID. The result is a FindComPortResult holding either code
 * 100 with the port name, or an error code with a message for the user.
 */
package com.pax.nebula.util;

import com.fazecast.jSerialComm.SerialPort;
import com.pax.nebula.bean.FindComPortResult;
import com.pax.nebula.exception.ResultCode;

import java.util.ArrayList;

public class SerialUtil {
    private static final String TAG = "SerialUtil";
    public static final String PORT_NAME_DESC_SPEC = "USBVirtualSerialPort(PAX)";

    public static final String MSG_PORT_DETECT_NOTF = "PAX port not found. Please install the PAX USBDriver or check the device connection.";
    public static final String MSG_PORT_MORE_PAX_DO = "Detected multiple ports. Please manually enter the port.";

    private SerialUtil() {
    }

    /**
     * 自动获取pax 的端口号
     *
     * @return
     */
    public static FindComPortResult getCommPorts() {
        // Get all currently connected serial ports
        SerialPort serialPorts[] = SerialPort.getCommPorts();
        FindComPortResult findComPortResult = new FindComPortResult();
        if (serialPorts == null || serialPorts.length == 0) {
            findComPortResult.setRetCode(ResultCode.ERROR_PORT_DETECT_NOTF);
            findComPortResult.setMsg(MSG_PORT_DETECT_NOTF);
            return findComPortResult;
        }
        LogUtil.d(TAG + ":serialPorts.length=" + serialPorts.length);
        String portNameDesc = null;
        String portNameDescSpec = null;
        ArrayList<String> descMatchedPorts = new ArrayList<>();//pax do port号
        ArrayList<String> idMatchedPorts = new ArrayList<>();//pax sn port号
        for (int i = 0; i < serialPorts.length; i++) {
            portNameDesc = serialPorts[i].getDescriptivePortName();
            LogUtil.d(TAG + ":testport:portNameDesc=" + portNameDesc);
            if (portNameDesc == null) {
                continue;
            }
            // With whitespace removed, a descriptive name that has spaces between its words still
            // matches the space-free constant.
            portNameDescSpec = portNameDesc.replaceAll("\\s+", "");
            if (portNameDescSpec.contains(PORT_NAME_DESC_SPEC)) {
                descMatchedPorts.add(serialPorts[i].getSystemPortName());
            }
            // ID matching runs only for ports seen before the first name match. After that, later
            // ports are checked by name only, and the ID list is ignored anyway once any name
            // match exists.
            if (descMatchedPorts.size() == 0) {
                // The mask keeps the top four bits of the product ID: 0x2345 & 0xF000 = 0x2000
                // matches, while 0x3345 does not.
                if ((serialPorts[i].getVendorID() == 0x2FB8) && ((serialPorts[i].getProductID() & 0xF000) == 0x2000)) {
                    idMatchedPorts.add(serialPorts[i].getSystemPortName());
                }
            }
        }
        // Exactly one name match succeeds, with its system port name as the message; two or more
        // ask the user to enter the port by hand.
        if (descMatchedPorts.size() > 0) {
            if (descMatchedPorts.size() == 1) {
                findComPortResult.setRetCode(100);
                findComPortResult.setMsg(descMatchedPorts.get(0));
            } else {
                findComPortResult.setRetCode(ResultCode.ERROR_PORT_MORE_PAX_DO);
                findComPortResult.setMsg(MSG_PORT_MORE_PAX_DO);
            }
        } else {
            // ID matches alone, even a single one, are reported with the multiple-ports code
            // rather than as a found port.
            if (idMatchedPorts.size() > 0) {
                findComPortResult.setRetCode(ResultCode.ERROR_PORT_MORE_PAX_DO);
                findComPortResult.setMsg(MSG_PORT_MORE_PAX_DO);
            } else {
                findComPortResult.setRetCode(ResultCode.ERROR_PORT_DETECT_NOTF);
                findComPortResult.setMsg(MSG_PORT_DETECT_NOTF);
            }
        }
        return findComPortResult;
    }
}
