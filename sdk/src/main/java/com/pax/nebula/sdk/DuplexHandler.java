/*
 * Pipeline handler that parses inbound payloads as JSON Message objects and packs outbound
 * strings, bytes or Messages into data frames. A response is ACKed and passed to the channel
 * callback as JSON. A request is ACKed and handed to the resolver chosen by
 * MessageResolverProvider, which ends the chain. Anything else goes on to the next handler.
 */
package com.pax.nebula.sdk;

import java.nio.charset.StandardCharsets;

/**
 * 链式负责模式的子类，负责解析包
 */
class DuplexHandler extends AbstractChannelHandler {
    private static final String TAG = "DuplexHandler";
    private final MessageResolverProvider resolverProvider;

    public DuplexHandler(AdapterServer.Builder builder, MessageResolverProvider resolverProvider) {
        super(builder);
        this.resolverProvider = resolverProvider;
        resolverProvider.initResolver();
    }

    /**
     * 读取数据，并判断是对方的响应，还是对方发来的请求
     * @param msg 消息
     */
    @Override
    public void channelRead(Object msg) {
        byte[] data = null;
        String json = null;

        // Empty input is dropped without being passed on.
        if (msg instanceof byte[]) {
            data = (byte[]) msg;
            if (data.length <= 0) {
                return;
            }

            json = new String(data, StandardCharsets.UTF_8);
        } else if (msg instanceof String) {
            json = (String) msg;
            if (json.isEmpty()) return;
        }

        LogWrapper.v(TAG + " read json: " + json);

        Message ecrMessage = null;

        try {
            ecrMessage = JsonUtils.fromJson(json, Message.class);
        } catch (Exception e) {
            // Unparseable JSON is reported through channel.onError, and the original message still
            // goes on to the next handler.
            channel.onError(e);
            LogWrapper.e(TAG + " read json: " + json + ", data: " + ByteUtils.bcd2Str(data), e);
            fireNextChannelRead(msg);
            return;
        }

        if (ecrMessage != null) {
            if (ecrMessage.isResponse()) { //客户端响应数据
                sendAck("Send Response ACK...");
                channel.callback(json);
            } else {  //服务端请求数据
                if (resolverProvider != null) {
                    ResponseResolver messageResolver = resolverProvider.getMessageResolver(ecrMessage);
                    // A request with no matching resolver is not ACKed here and falls through to
                    // the next handler.
                    if (messageResolver != null) {
                        sendAck("Send ACK...");
                        messageResolver.resolve(ecrMessage, channel);
                        return;
                    }
                }
            }
        }

        fireNextChannelRead(msg);
    }

    private void sendAck(String message) {
        LogWrapper.v(TAG + ": " + message);
        // The ACK is written straight through the pre-handler rather than queued, so no ACK is
        // awaited for it.
        channel.channelPreHandler.sendCommand(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_ACK).build().toByteArray());
    }

    @Override
    public void channelWrite(Object msg) {
        if (msg instanceof String || msg instanceof byte[]) {
            channel.sendPackedData(msg, null);
        } else if (msg instanceof Message) {
            String id = null;
            // Only a response carries its id as the trace number; requests and raw data are sent
            // with null.
            if (((Message) msg).isResponse()) {
                id = ((Message) msg).getId();
            }

            channel.sendPackedData(JsonUtils.toJson(msg), id);
        } else {
            fireNextChannelWrite(msg);
        }
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        LogWrapper.e(TAG, cause);
    }
}
