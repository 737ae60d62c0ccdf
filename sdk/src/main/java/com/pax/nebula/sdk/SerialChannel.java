/*
 * Serial-port link that takes its port name, timeouts, interval, callback, server flag and port
 * attributes from an AdapterServer.Builder, and does its I/O through the shared SerialManager.
 * connect must run before reads and writes: it resolves the port, sets timeouts and line
 * parameters, then opens the port with a disconnect callback. While the port is closed, reads
 * return an empty array and writes return false instead of throwing.
 */
package com.pax.nebula.sdk;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;

class SerialChannel extends AbstractChannel {

    private String portName;
    /**
     * Comma-separated port attributes; connect reads only the first field, the baud rate.
     */
    private String attr = "115200,8,n,1";

    public SerialChannel(AdapterServer.Builder builder) {
        setBuilder(builder);
    }

    /**
     * A null builder leaves every field unchanged; otherwise each setting, including attr, is
     * overwritten from the builder.
     */
    public void setBuilder(AdapterServer.Builder builder) {
        if (builder != null) {
            portName = builder.getSerialCommPort();
            connectTimeout = builder.getConnectTimeout();
            readTimeout = builder.getReadTimeout();
            writeTimeout = builder.getWriteTimeout();
            interval = builder.getInterval();
            mServerCallback = builder.getServerCallback();
            isServer = builder.isServer();
            attr = builder.getAttr();
            LogWrapper.d("this.attr:" + attr);
        }
    }

    @Override
    public boolean connect() {
        if (!SerialManager.getInstance().init(portName)) {
            LogWrapper.d("Serial port init fail");
            return false;
        }

        // Read timeout 40 ms, write timeout 20 ms
        SerialManager.getInstance().setTimeouts(40, 20);


        // Only the first field sets the baud rate, so "9600,8,n,1" gives 9600; data bits, stop bit
        // and parity stay 8, one and none whatever the other fields say, and a non-numeric first
        // field throws NumberFormatException.
        int baudRate = Integer.parseInt(attr.split(",")[0]);
        LogWrapper.d("baudRate:" + baudRate);
        SerialManager.getInstance().setParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);

        // The listener runs onDisconnect when SerialManager receives a port-disconnected event.
        boolean isOpen = SerialManager.getInstance().open(() -> {
            LogWrapper.d("Serial port disconnect");
            onDisconnect();
        });
        if (isOpen) {
            onCheckConnect();
        } else {
            LogWrapper.d("Serial port open fail");
        }

        // Runs whether or not the port opened.
        initChannelPreHandler();
        return isOpen;
    }

    @Override
    public boolean disconnect() {
        SerialManager.getInstance().close();
        return true;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isConnected() {
        return SerialManager.getInstance().isOpen();
    }

    @Override
    public Object read() {
        if (!isConnected()) {
            return new byte[0];
        }

        // Reads at most 2048 bytes per call; the result is trimmed to the count actually read.
        byte[] buffer = new byte[2048];

        final int numRead = SerialManager.getInstance().read(buffer, buffer.length);

        // Zero means the blocking read timed out, and -1 means the port closed in the meantime;
        // both give an empty array.
        if (numRead <= 0) {
            return new byte[0];
        }

        return Arrays.copyOf(buffer, numRead);
    }

    @Override
    public Object read(int length) {
        if (!isConnected()) {
            return new byte[0];
        }

        // length must not be negative or the allocation throws; the result may be shorter after a
        // timeout.
        byte[] buffer = new byte[length];

        final int numRead = SerialManager.getInstance().read(buffer, buffer.length);

        if (numRead <= 0) {
            return new byte[0];
        }

        return Arrays.copyOf(buffer, numRead);

    }

    @Override
    public boolean write(byte[] data) {
        // True only when every byte was written; a closed port returns -1 and so gives false.
        return data.length == SerialManager.getInstance().write(data, data.length);
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        LogWrapper.e("USBClientChannel", cause);
    }

}
