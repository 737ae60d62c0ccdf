package com.pax.nebula.sdk;

import java.nio.charset.StandardCharsets;

/**
 * 链式负责模式的子类，负责解析包
 */
class DuplexHandler extends t_000O00000o {
    private static final String TAG = "DuplexHandler";
    private final t_00O000Oo0 resolver;

    public DuplexHandler(AdapterServer.Builder builder, t_00O000Oo0 resolver) {
        super(builder);
        this.resolver = resolver;
        // The resolver is initialised once, here, before any message is read.
        resolver.initResolver();
    }

    /**
     * 读取数据，并判断是对方的响应，还是对方发来的请求
     * @param msg 消息
     */
    @Override
    public void channelRead(Object msg) {
        byte[] data = null;
        String json = null;

        if (msg instanceof byte[]) {
            data = (byte[]) msg;
            if (data.length <= 0) {
                return;
            }

            // Bytes are decoded as UTF-8 JSON. Empty input stops here without passing the message
            // on.
            json = new String(data, StandardCharsets.UTF_8);
        } else if (msg instanceof String) {
            json = (String) msg;
            if (json.isEmpty()) return;
        }

        LogWrapper.v(TAG + " read json: " + json);

        t_00O000O0OO ecrMessage = null;

        try {
            ecrMessage = (t_00O000O0OO) JsonUtils.fromJson(json, t_00O000O0OO.class);
        } catch (Exception e) {
            // Unparseable input is reported, then passed unchanged to the next handler.
            t_0000O000000o.onError(e);
            LogWrapper.e(TAG + " read json: " + json + ", data: " + t_00O000O0o0.bcd2Str(data), e);
            fireNextChannelRead(msg);
            return;
        }

        if (ecrMessage != null) {
            if (ecrMessage.isResponse()) { //客户端响应数据
                // A response is acknowledged before the callback runs.
                sendAck("Send Response ACK...");
                t_0000O000000o.callback(json);
            } else {  //服务端请求数据
                if (resolver != null) {
                    t_000O000OOo messageResolver = resolver.getMessageResolver(ecrMessage);
                    if (messageResolver != null) {
                        // A request is acknowledged only when a resolver for it exists. Otherwise
                        // it goes to the next handler without an ACK.
                        sendAck("Send ACK...");
                        messageResolver.resolve(ecrMessage, t_0000O000000o);
                        return;
                    }
                }
            }
        }

        fireNextChannelRead(msg);
    }

    private void sendAck(String message) {
        LogWrapper.v(TAG + ": " + message);
        byte[] ack = new PackMsg.t_0000O000000o().setType((byte) 0x01).build().toByteArray();
        // Goes through sendCommand, so the ACK is written at once rather than waiting behind
        // queued requests.
        t_0000O000000o.channelPreHandler.sendCommand(ack);
    }

    @Override
    public void channelWrite(Object msg) {
        String json = null;

        if (msg instanceof String || msg instanceof byte[]) {
            t_0000O000000o.sendPackedData(msg, null);
        } else if (msg instanceof t_00O000O0OO) {
            String id = null;
            // Only responses carry their id as the trace number. Requests are sent with null.
            if (((t_00O000O0OO) msg).isResponse()) {
                id = ((t_00O000O0OO) msg).getId();
            }

            json = JsonUtils.toJson(msg);
            t_0000O000000o.sendPackedData(json, id);
        } else {
            fireNextChannelWrite(msg);
        }
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        LogWrapper.e(TAG, cause);
    }
}
