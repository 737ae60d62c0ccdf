package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.OnConnectErrorListener;
import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;
import com.pax.nebula.sdk.transfer.OnTransferResponseListener;
import com.pax.nebula.sdk.transfer.TransferDevice;
import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ecr client object.
 */
public class ECRClient implements TransferDevice {

    /**
     * Used as the client's display name. USB clients on the same port get equal identifiers. WiFi
     * identifiers include the build time in milliseconds.
     */
    private final String identifier;
    private final AdapterServer channelManager;
    /**
     * One dispatcher per client is passed with every write. Replies to this client's requests
     * reach whatever listener setOnResponseListener last installed.
     */
    private final ResponseDispatcher responseDispatcher = new ResponseDispatcher();

    private ECRClient(@NotNull String identifier, @NotNull AdapterServer channelManager) {
        this.identifier = identifier;
        this.channelManager = channelManager;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public void start() {
        // start, stop and reset log any exception and swallow it, so callers get no failure
        // signal. Check isConnected() afterwards.
        try {
            channelManager.start();
        } catch (Exception e) {
            LogWrapper.e("ECRClient start failed", e);
        }
    }

    @Override
    public void stop() {
        try {
            channelManager.stop();
        } catch (Exception e) {
            LogWrapper.e("ECRClient stop failed", e);
        }
    }

    @Override
    public void reset() {
        try {
            channelManager.reset();
        } catch (Exception e) {
            LogWrapper.e("ECRClient reset failed", e);
        }
    }

    @Override
    public boolean isConnected() {
        return channelManager.isConnected();
    }

    /**
     * @param request The transfer request message.
     */
    @Override
    public void request(@NotNull TransferMsg.Request request) {
        // When not connected, the request is dropped after a log line. No exception is thrown and
        // no response callback follows.
        if (isConnected()) {
            LogWrapper.d("Send request: " + request);
            // setResponse(false) marks the message as an outgoing request, not a reply.
            final Message ecrMessage = new Message.Builder()
                    .setSdkVersion(request.getSdkVersion())
                    .setAppId(request.getAppId())
                    .setId(request.getId())
                    .setTime(request.getTime())
                    .setDataType(request.getType())
                    .setData(request.getJsonData())
                    .setResponse(false).build();
            // The channel manager receives JSON text, not the request object.
            channelManager.fireChannelWrite(JsonUtils.toJson(ecrMessage), responseDispatcher);
        } else {
            LogWrapper.e("Device not connect, cannot send request data");
        }
    }

    @Override
    public void setOnResponseListener(@Nullable OnTransferResponseListener listener) {
        responseDispatcher.setListener(listener);
    }

    @Override
    public void addOnConnectListener(@NotNull OnConnectListener listener) {
        // Connect and disconnect listeners are registered on the ConnectionListeners singleton,
        // not on this client. Every ECRClient in the process therefore shares them.
        ConnectionListeners.getInstance().addConnectListener(listener);
    }

    @Override
    public void removeOnConnectListener(@NotNull OnConnectListener listener) {
        ConnectionListeners.getInstance().removeConnectListener(listener);
    }

    @Override
    public void addOnDisconnectListener(@NotNull OnDisconnectListener listener) {
        ConnectionListeners.getInstance().addDisconnectListener(listener);
    }

    @Override
    public void removeOnDisconnectListener(@NotNull OnDisconnectListener listener) {
        ConnectionListeners.getInstance().removeDisconnectListener(listener);
    }

    /**
     * The usb client builder.
     */
    public static class USBBuilder {
        private final String portName;
        private final ConnectionCallback listeners = new ConnectionCallback();
        /**
         * Serial settings as baud,data bits,parity,stop bits: 115200 baud, 8 data bits, no parity,
         * 1 stop bit.
         */
        private String attr = "115200,8,n,1";
        /**
         * All three timeouts default to 20000 ms (20 s).
         */
        private int connectTimeout = Defaults.DEFAULT_CONNECT_TIMEOUT;
        private int readTimeout = Defaults.DEFAULT_READ_TIMEOUT;
        private int writeTimeout = Defaults.DEFAULT_WRITE_TIMEOUT;

        /**
         * @param portName The usb port name.
         */
        public USBBuilder(@NotNull String portName) {
            this.portName = portName;
        }

        /**
         * @param timeout The connection timeout in milliseconds.
         * @return The usb builder object.
         */
        public USBBuilder setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        /**
         * @param timeout The read timeout in milliseconds.
         * @return The usb builder object.
         */
        public USBBuilder setReadTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        public USBBuilder setAttr(String newAttr) {
            attr = newAttr;
            return this;
        }

        /**
         * @param timeout The write timeout in milliseconds.
         * @return The usb builder object.
         */
        public USBBuilder setWriteTimeout(int timeout) {
            writeTimeout = timeout;
            return this;
        }

        /**
         * @param listener The connect listener.
         * @return The usb builder object.
         */
        public USBBuilder setOnConnectListener(@Nullable OnConnectListener listener) {
            // Sets the listener on one shared ConnectionCallback, which also holds the disconnect
            // and error listeners.
            listeners.setOnConnectListener(listener);
            return this;
        }

        /**
         * @param listener The disconnect listener.
         * @return The usb builder object.
         */
        public USBBuilder setOnDisconnectListener(@Nullable OnDisconnectListener listener) {
            listeners.setOnDisconnectListener(listener);
            return this;
        }

        /**
         * @param listener The error listener.
         * @return The usb builder object.
         */
        public USBBuilder setOnErrorListener(@Nullable OnConnectErrorListener listener) {
            listeners.setOnConnectErrorListener(listener);
            return this;
        }

        /**
         * Build the usb client object.
         *
         * @return A ECRClient instance.
         */
        public ECRClient build() {
            // The interval is fixed at 40 here and at 100 for WiFi. The builders expose no setter
            // for it.
            final AdapterServer.Builder builder = new AdapterServer.Builder()
                    .setServerCallback(listeners)
                    .setConnectTimeout(connectTimeout)
                    .setReadTimeout(readTimeout)
                    .setWriteTimeout(writeTimeout)
                    .setSerialCommPort(portName)
                    .setInterval(40)
                    .setServer(false)
                    .setAttr(attr)
                    .channel(SerialChannel.class);
            // The pre-handler and the message handler receive the same builder that produces the
            // channel manager.
            builder.setChannelPreHandler(new DelimiterPreHandler(builder))
                    .addChannelHandler(new DuplexHandler(builder, new EcrResolverFactory()));
            return new ECRClient("USB Channel - " + portName, builder.build());
        }
    }

    /**
     * The wifi client builder.
     */
    public static class WiFiBuilder {
        private final ConnectionCallback listeners = new ConnectionCallback();
        private String host;
        private int port;
        private int connectTimeout = Defaults.DEFAULT_CONNECT_TIMEOUT;
        private int readTimeout = Defaults.DEFAULT_READ_TIMEOUT;
        private int writeTimeout = Defaults.DEFAULT_WRITE_TIMEOUT;

        /**
         * @param host The server ip address of the wifi channel.
         * @param port The server port of the wifi channel.
         */
        public WiFiBuilder(@NotNull String host, @NotNull int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * @param timeout The connection timeout in milliseconds.
         * @return The wifi builder object.
         */
        public WiFiBuilder setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        /**
         * @param timeout The read timeout in milliseconds.
         * @return The wifi builder object.
         */
        public WiFiBuilder setReadTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        /**
         * @param timeout The write timeout in milliseconds.
         * @return The wifi builder object.
         */
        public WiFiBuilder setWriteTimeout(int timeout) {
            writeTimeout = timeout;
            return this;
        }

        /**
         * @param listener The connect listener.
         * @return The wifi builder object.
         */
        public WiFiBuilder setOnConnectListener(@Nullable OnConnectListener listener) {
            listeners.setOnConnectListener(listener);
            return this;
        }

        /**
         * @param listener The disconnect listener.
         * @return The wifi builder object.
         */
        public WiFiBuilder setOnDisconnectListener(@Nullable OnDisconnectListener listener) {
            listeners.setOnDisconnectListener(listener);
            return this;
        }

        /**
         * @param listener The error listener.
         * @return The wifi builder object.
         */
        public WiFiBuilder setOnErrorListener(@Nullable OnConnectErrorListener listener) {
            listeners.setOnConnectErrorListener(listener);
            return this;
        }

        /**
         * Build the wifi client object.
         *
         * @return A ECRClient instance.
         */
        public ECRClient build() {
            final AdapterServer.Builder builder = new AdapterServer.Builder()
                    .setHost(host)
                    .setPort(port)
                    .setServerCallback(listeners)
                    .setConnectTimeout(connectTimeout)
                    .setReadTimeout(readTimeout)
                    .setWriteTimeout(writeTimeout)
                    .setInterval(100)
                    .setServer(false)
                    .channel(WiFiClientChannel.class);
            builder.setChannelPreHandler(new DelimiterPreHandler(builder))
                    .addChannelHandler(new DuplexHandler(builder, new EcrResolverFactory()));
            // The timestamp suffix keeps identifiers apart for clients built for the same host and
            // port, unless they are built in the same millisecond.
            return new ECRClient("WiFi Channel - " + host + ":" + port + "-" + System.currentTimeMillis(),
                    builder.build());
        }
    }

    /**
     * Returns one resolver for every message. That resolver accepts any message and returns it
     * unchanged.
     */
    private static class EcrResolverFactory implements MessageResolverProvider {

        /**
         * The resolver holds no state, so one static instance serves every client.
         */
        private static final EcrMessageResolver RESOLVER = new EcrMessageResolver();

        @Override
        public void initResolver() {
            // Do nothing.
        }

        @Override
        public ResponseResolver getMessageResolver(Message ecrMessage) {
            return RESOLVER;
        }

        @DoNotProguard
        private static class EcrMessageResolver implements ResponseResolver {

            @Override
            public boolean support(Message ecrMessage) {
                return true;
            }

            @Override
            public Message resolve(Message ecrMessage, AbstractChannel channel) {
                return ecrMessage;
            }
        }
    }
}
