/*
 * Adapts the shared MqttManager to the TransferDevice interface. The nested builder writes server
 * settings and connect and disconnect listeners into the MqttManager singleton, initializes it,
 * and wraps it with the client ID as the identifier. start and stop map to connect and disconnect.
 * request fills eid, sn and appId from NebulaManager, serializes the request to JSON and sends it
 * only while connected. Because the manager is a singleton, building a second device overwrites
 * the settings of the first.
 */
package com.pax.nebula.mqtt;

import com.pax.nebula.impl.NebulaManager;
import com.pax.nebula.sdk.JsonUtils;
import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;
import com.pax.nebula.sdk.transfer.OnTransferResponseListener;
import com.pax.nebula.sdk.transfer.TransferDevice;
import com.pax.nebula.sdk.transfer.TransferMsg;
import com.pax.nebula.util.LogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MqttTransferDevice implements TransferDevice {

    /**
     * Holds the same value as the client ID given to the builder.
     */
    private final String identifier; // 设备ID

    /**
     * The MqttManager singleton, shared by every device built here.
     */
    private final MqttManager mqttManager;

    /**
     * Passed to MqttManager on each request, so a listener set after a request applies from the
     * next request onward.
     */
    private OnTransferResponseListener transferResponseListener;// MQTT消息回应监听

    /**
     * Private, so instances come only from MqttBuilder.build.
     */
    private MqttTransferDevice(String identifier, MqttManager mqttManager) {
        this.identifier = identifier;
        this.mqttManager = mqttManager;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public void start() {
        // Returns only once the connection succeeds or times out, since MqttManager.connect
        // blocks.
        mqttManager.connect();
    }

    @Override
    public void stop() {
        mqttManager.disconnect();
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isConnected() {
        return mqttManager.isConnected();
    }

    /**
     * 发送MQTT请求
     */
    @Override
    public void request(@NotNull TransferMsg.Request request) {
        // MQTT模式不需要扫描设备获取eid,直接从nebula中获取
        request.setEid(NebulaManager.getInstance().getEID());
        // sn字段,优先取OPT_SN，若为空则取真实SN
        if ((NebulaManager.getInstance().getOPT_SN() == null)
                || (NebulaManager.getInstance().getOPT_SN().trim().isEmpty())) {
            // Example: an OPT_SN of "  " trims to empty, so the real SN is used; an OPT_SN of "A1"
            // is used as given.
            request.setSn(NebulaManager.getInstance().getSN());
        } else {
            request.setSn(NebulaManager.getInstance().getOPT_SN());
        }
        request.setAppId(NebulaManager.getInstance().getAPP_ID());// appId
        // When not connected, the request is logged and dropped, and the listener receives neither
        // a response nor an error.
        if (this.isConnected()) {
            // 将对象转换为json字符串
            String json = JsonUtils.toJson(request);
            mqttManager.sendMqttRequest(json, transferResponseListener);
        } else {
            LogUtil.e("Device not connect, cannot send request data");
        }
    }

    @Override
    public void setOnResponseListener(@Nullable OnTransferResponseListener onTransferResponseListener) {
        this.transferResponseListener = onTransferResponseListener;
    }

    /**
     * Listeners passed to this method and the three below are ignored; connection listeners take
     * effect only through MqttBuilder.
     */
    @Override
    public void addOnConnectListener(@NotNull OnConnectListener onConnectListener) {
    }

    @Override
    public void removeOnConnectListener(@NotNull OnConnectListener onConnectListener) {
    }

    @Override
    public void addOnDisconnectListener(@NotNull OnDisconnectListener onDisconnectListener) {
    }

    @Override
    public void removeOnDisconnectListener(@NotNull OnDisconnectListener onDisconnectListener) {
    }

    /**
     * Fields left unset stay null and are copied as null into MqttManager, replacing its
     * empty-string defaults.
     */
    public static class MqttBuilder {
        private String serverUri; // MQTT服务器地址
        private String clientId; // 设备ID
        private String username; // MQTT服务器用户名
        private String password; // MQTT服务器用户密码
        private String appKey;// app key
        private OnConnectListener connectListener;// MQTT连接回调接口
        private OnDisconnectListener disconnectListener;// MQTT断开连接回调接口

        public MqttBuilder setServerUri(String serverUri) {
            this.serverUri = serverUri;
            return this;
        }

        public MqttBuilder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public MqttBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public MqttBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public MqttBuilder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public MqttBuilder setConnectListener(OnConnectListener connectListener) {
            this.connectListener = connectListener;
            return this;
        }

        public MqttBuilder setDisconnectListener(OnDisconnectListener disconnectListener) {
            this.disconnectListener = disconnectListener;
            return this;
        }

        /**
         * Every call reconfigures and reinitializes the one MqttManager. initialize disconnects
         * any open session and keeps the client only if clientId and serverUri are unchanged.
         */
        public MqttTransferDevice build() {
            MqttManager mqttManager = MqttManager.getInstance();
            // 初始化mqttmanager
            mqttManager.setServerUri(serverUri);
            mqttManager.setClientId(clientId);
            mqttManager.setUsername(username);
            mqttManager.setPassword(password);
            mqttManager.setAppKey(appKey);
            mqttManager.setOnConnectListener(connectListener);
            mqttManager.setOnDisconnectListener(disconnectListener);
            mqttManager.initialize();// 初始化MQttManager
            return new MqttTransferDevice(clientId, mqttManager);
        }
    }
}
