/*
 * Socket client channel that delegates connect, read, write and disconnect to the shared WiFiUtils
 * singleton. It first copies host, port, timeouts, polling interval, server callback and role from
 * an AdapterServer.Builder.
 */
package com.pax.nebula.sdk;

public class WiFiClientChannel extends AbstractChannel {
    private String host;
    private int port;

    public WiFiClientChannel(AdapterServer.Builder builder) {
        setBuilder(builder);
    }

    public void setBuilder(AdapterServer.Builder builder) {
        if (builder != null) {
            this.host = builder.getHost();
            this.port = builder.getPort();
            this.connectTimeout = builder.getConnectTimeout();
            this.readTimeout = builder.getReadTimeout();
            this.writeTimeout = builder.getWriteTimeout();
            this.interval = builder.getInterval();
            this.mServerCallback = builder.getServerCallback();
            this.isServer = builder.isServer();
        }
    }

    @Override
    public boolean connect() {
        // Host and port are pushed into the shared singleton on every connect, so the most recent
        // caller decides the target.
        WiFiUtils.getInstance().setHost(host);
        WiFiUtils.getInstance().setPort(port);
        boolean isConnected = WiFiUtils.getInstance().connect();
        if (isConnected) {
            onCheckConnect();
        }
        // The pre-handler is initialized whether or not the connection succeeded; onCheckConnect
        // runs only on success.
        initChannelPreHandler();
        return isConnected;
    }

    @Override
    public boolean disconnect() {
        return WiFiUtils.getInstance().disconnect();
    }

    @Override
    public void reset() {
        WiFiUtils.getInstance().disconnect();
    }

    @Override
    public boolean isConnected() {
        return WiFiUtils.getInstance().isConnected();
    }

    @Override
    public Object read() {
        if (isConnected()) {
            return WiFiUtils.getInstance().read();
        }
        // Returns an empty array rather than null when disconnected.
        return new byte[]{};
    }

    @Override
    public Object read(int length) {
        // Length-limited reads always return an empty array on this channel.
        return new byte[]{};
    }

    @Override
    public boolean write(byte[] data) {
        return WiFiUtils.getInstance().write(data);
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        LogWrapper.e("WiFiClientChannel", cause);
        // Any reported exception drops the connection.
        disconnect();
    }
}
