/*
 * Wraps a single AbstractChannel, serial or TCP, behind start, stop, reset, connection query and
 * write calls. Each call forwards to that channel and does nothing when no channel was created;
 * isConnected then returns false. The nested Builder collects port, timing and buffer settings and
 * creates the channel by reflection, passing the Builder itself to the channel constructor.
 * Handlers and the pre-handler are attached to whatever channel the Builder holds at that moment,
 * so channel(...) must be called before addChannelHandler and setChannelPreHandler.
 */
package com.pax.nebula.sdk;

/**
 * 不管是串口模式还是TCPServer模式，都有管道，套接字等，
 * 而使用者只关心拿到二进制，所以这里做了简单的封装，方便使用
 */
class AdapterServer {
    private static final String TAG = "ECRAdapterServer";
    private final AbstractChannel channel;

    /**
     * 参数配置类
     * @param builder 参数配置
     */
    AdapterServer(Builder builder) {
        this.channel = builder.channel;
    }

    /**
     * 启动
     */
    public void start() {
        if (channel != null) {
            channel.start();
        }
    }

    /**
     * 关闭
     */
    public void stop() {
        if (channel != null) {
            channel.stop();
        }
    }

    /**
     * 重置
     */
    public void reset() {
        if (channel != null) {
            // The reset runs on a background thread, so this method returns before the channel has
            // finished resetting, and isConnected may still report the old state right after the
            // call.
            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    channel.reset();
                }
            });
        }
    }

    /**
     * 是否已连接
     * @return 通道已连接时为true
     */
    public boolean isConnected() {
        if (channel != null) {
            return channel.isConnected();
        }

        return false;
    }

    /**
     * 发送数据
     * @param data 数据
     * @param callback 回调函数
     */
    public void fireChannelWrite(Object data, ChannelCallback callback) {
        if (channel != null) {
            // The callback is handed to the channel before the write is fired, and each call sets
            // its own callback on the shared channel.
            channel.setClientCallback(callback);
            channel.fireChannelWrite(data);
        }
    }

    /**
     * Every setter returns the same Builder. The three timing setters and setMaxBufferLength
     * enforce lower limits taken from ProtocolConstants.
     */
    static final class Builder {
        private String serialCommPort = "";
        private String attr = "9600,8,n,1"; //默认属性
        private String host = "";
        private int port = 6060;
        private int connectTimeout = ProtocolConstants.DEFAULT_TIMEOUT; //连接超时阈值
        private int readTimeout = ProtocolConstants.DEFAULT_TIMEOUT;  //读超时阈值
        private int writeTimeout = ProtocolConstants.DEFAULT_TIMEOUT;  //写超时阈值
        private int interval = 50;
        private int maxBufferLength = ProtocolConstants.MINIMUM_BUFF; //接收的数据最大值
        private boolean server = true;
        public AbstractChannel channel = null;
        private ServerCallback serverCallback = null;
        private ChannelPreHandler channelPreHandler = null;

        public Builder() {
        }

        public String getSerialCommPort() {
            return serialCommPort;
        }

        public Builder setSerialCommPort(String serialCommPort) {
            this.serialCommPort = serialCommPort;
            return this;
        }

        public boolean isServer() {
            return server;
        }

        public Builder setServer(boolean server) {
            this.server = server;
            return this;
        }

        public String getAttr() {
            return attr;
        }

        public Builder setAttr(String attr) {
            this.attr = attr;
            return this;
        }

        public String getHost() {
            return host;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public int getPort() {
            return port;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public Builder setReadTimeout(int readTimeout) {
            // Values under MINIMUM_WRITE_TIMEOUT (11) are raised to it, so setReadTimeout(5)
            // stores 11; the default is DEFAULT_TIMEOUT, 20000.
            if (readTimeout < ProtocolConstants.MINIMUM_WRITE_TIMEOUT) {
                readTimeout = ProtocolConstants.MINIMUM_WRITE_TIMEOUT;
            }

            this.readTimeout = readTimeout;
            return this;
        }

        public int getWriteTimeout() {
            return writeTimeout;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            // Same lower limit as the read timeout, so setWriteTimeout(0) stores 11.
            if (writeTimeout < ProtocolConstants.MINIMUM_WRITE_TIMEOUT) {
                writeTimeout = ProtocolConstants.MINIMUM_WRITE_TIMEOUT;
            }

            this.writeTimeout = writeTimeout;
            return this;
        }

        public int getInterval() {
            return interval;
        }

        public Builder setInterval(int interval) {
            // Raised to MINIMUM_INTERVAL, so setInterval(10) stores 50, while 200 is kept as
            // given.
            if (interval < ProtocolConstants.MINIMUM_INTERVAL) {
                interval = ProtocolConstants.MINIMUM_INTERVAL;
            }

            this.interval = interval;
            return this;
        }

        public int getMaxBufferLength() {
            return maxBufferLength;
        }

        public Builder setMaxBufferLength(int maxBufferLength) {
            // Values below MINIMUM_BUFF (80 * 1024 = 81920) are ignored rather than raised, and
            // the previous value stays, so the stored length never falls under 81920.
            if (maxBufferLength >= ProtocolConstants.MINIMUM_BUFF) {
                this.maxBufferLength = maxBufferLength;
            }
            return this;
        }

        public AbstractChannel getChannel() {
            return channel;
        }

        public Builder channel(Class<? extends AbstractChannel> channelClass) {
            try {
                // Needs a public constructor that takes a Builder. If lookup or construction
                // throws, the error is only logged and the channel held before (null at first)
                // stays, so the server's calls then do nothing.
                channel = channelClass.getConstructor(Builder.class).newInstance(this);
            } catch (Exception e) {
                LogWrapper.e("Create channel instance failed", e);
            }
            return this;
        }

        public Builder addChannelHandler(AbstractChannelHandler handler) {
            // A handler passed before channel(...), or after a failed creation, is silently
            // dropped because there is no pipeline to add it to.
            if (channel != null && handler != null) {
                channel.getChannelPipeline().addToPipeline(handler);
            }
            return this;
        }

        public ServerCallback getServerCallback() {
            return serverCallback;
        }

        public Builder setServerCallback(ServerCallback serverCallback) {
            this.serverCallback = serverCallback;
            return this;
        }

        public ChannelPreHandler getChannelPreHandler() {
            return channelPreHandler;
        }

        public Builder setChannelPreHandler(ChannelPreHandler channelPreHandler) {
            // A null argument leaves the current pre-handler unchanged. A non-null one is always
            // stored, but it reaches the channel only if a channel exists at this point.
            if (channelPreHandler != null) {
                this.channelPreHandler = channelPreHandler;
                if (channel != null) {
                    channel.setChannelPreHandler(channelPreHandler);
                }
            }
            return this;
        }

        public AdapterServer build() {
            // The new server keeps only the channel; none of the other Builder fields are copied
            // into it.
            return new AdapterServer(this);
        }
    }

    /**
     * 通道相关回调
     */
    interface ChannelCallback {
        /**
         * 成功回调
         * @param readData 数据
         */
        void callback(Object readData);

        /**
         * 异常回调
         * @param errMsg 错误
         */
        void onFailure(String errMsg);
    }

    interface ServerCallback {
        void onConnect();

        void onDisconnect();

        void onError(Exception e);
    }
}
