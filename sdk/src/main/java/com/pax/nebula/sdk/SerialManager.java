/*
 * Single process-wide wrapper around one jSerialComm port. Callers use it in order: init picks the
 * port by name, setTimeouts and setParameters configure it, open opens it and registers a
 * disconnect listener, then read and write move bytes until close. The port field is volatile, and
 * isOpen, read, write and close copy it into a local, so each of them checks and uses the same
 * reference even if close nulls the field meanwhile. After close, or after the port reports
 * disconnection, the field is null and init is needed again.
 */
package com.pax.nebula.sdk;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.Arrays;

class SerialManager {

    private volatile SerialPort port;

    private SerialManager() {

    }

    private static class Holder {
        private static final SerialManager instance = new SerialManager();
    }

    static SerialManager getInstance() {
        return Holder.instance;
    }

    /**
     * Lists the system names of the ports the library finds right now, in the library's order; the
     * array is empty when there are none.
     */
    public String[] getCommPorts() {
        SerialPort[] commPorts = SerialPort.getCommPorts();
        String[] portNames = new String[commPorts.length];
        int i = 0;
        for (SerialPort p : commPorts) {
            portNames[i] = p.getSystemPortName();
            i++;
        }
        return portNames;
    }

    public boolean isOpen() {
        SerialPort p = port;
        if (p != null) {
            return p.isOpen();
        }
        return false;
    }

    /**
     * Only looks up the port object and does not open it; an invalid name prints the stack trace
     * and returns false, keeping the previous port.
     */
    public boolean init(String portName) {
        LogWrapper.v("Init serial port: " + portName);
        try {
            this.port = SerialPort.getCommPort(portName);
            return true;
        } catch (SerialPortInvalidPortException e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        if (port != null) {
            return port.setComPortParameters(baudRate, dataBits, stopBits, parity);
        }
        return false;
    }

    /**
     * Blocking read mode: a read waits until the requested bytes arrive or readTimeout ms pass, so
     * read may return fewer bytes than asked for.
     */
    public boolean setTimeouts(int readTimeout, int writeTimeout) {
        if (port != null) {
            return port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, readTimeout, writeTimeout);
        }
        return false;
    }

    interface DisconnectListener {
        void onDisconnect();
    }

    /**
     * Returns false when init has not set a port; a port that is already open returns true without
     * adding a new listener.
     */
    public boolean open(DisconnectListener listener) {
        if (port != null) {
            if (port.isOpen()) {
                LogWrapper.d("Port: " + port.getDescriptivePortName() + " already open");
                return true;
            } else {
                // Drops any listener left from an earlier open, so only one disconnect listener is
                // registered.
                port.removeDataListener();
                boolean success = port.openPort();
                LogWrapper.v("SerialPort " + port.getSystemPortName() + " open success: " + success);
                if (success) {
                    port.addDataListener(new SerialPortDataListener() {
                        @Override
                        public int getListeningEvents() {
                            // Subscribes only to the port-disconnected event, so received data
                            // does not reach this listener.
                            return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
                        }

                        @Override
                        public void serialEvent(SerialPortEvent event) {
                            LogWrapper.d("Serial event type: " + event.getEventType() + " event str: " + event + " data:" + Arrays.toString(event.getReceivedData()));

                            // The callback is handed to a background thread, then the port is
                            // closed and cleared here.
                            ThreadUtils.runOnBackground(listener::onDisconnect);
                            close();
                        }
                    });
                }
                return success;
            }
        }

        return false;
    }

    /**
     * Clears the field so later isOpen, read and write see no port until init runs again.
     */
    public void close() {
        SerialPort p = port;
        if (p != null) {
            p.removeDataListener();
            p.closePort();
            port = null;
        }
    }

    /**
     * Returns the count written, which the caller compares to length, or -1 once the port is
     * closed.
     */
    public int write(byte[] data, int length) {
        SerialPort p = port;
        return p == null ? -1 : p.writeBytes(data, length);
    }

    /**
     * Returns the count read, which may be below length on timeout, or -1 once the port is closed.
     */
    public int read(byte[] buffer, int length) {
        SerialPort p = port;
        return p == null ? -1 : p.readBytes(buffer, length);
    }

}
