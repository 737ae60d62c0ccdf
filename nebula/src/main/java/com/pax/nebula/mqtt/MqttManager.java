/*
 * Holds one process-wide MQTT client and routes request and response traffic through it. Callers
 * set the server URI, client ID, credentials, app key and listeners, then call initialize to build
 * the client and connect to open the session. When the connection completes, the callback
 * subscribes to the response topic built from the app key and client ID, and requests go out on
 * the matching request topic. Each arriving message is parsed as a JSON response and handed to the
 * listener last stored by sendMqttRequest, so only one response listener is active at a time.
 */
package com.pax.nebula.mqtt;

import com.pax.nebula.impl.NebulaManager;
import com.pax.nebula.sdk.JsonUtils;
import com.pax.nebula.sdk.NebulaCode;
import com.pax.nebula.sdk.transfer.OnConnectErrorListener;
import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;
import com.pax.nebula.sdk.transfer.OnTransferResponseListener;
import com.pax.nebula.sdk.transfer.TransferMsg;
import com.pax.nebula.util.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT管理类
 */
public class MqttManager {

    private static final String TAG = "MqttManager";

    /**
     * Compared with the existing client's URI in initialize to decide whether the client must be
     * rebuilt.
     */
    private String serverUri = ""; // MQTT服务器地址
    private String clientId = ""; // 设备ID
    private String username = ""; // MQTT服务器用户名
    private String password = ""; // MQTT服务器用户密码
    private String appKey = "";// app key
    /**
     * Null until initialize succeeds; connect, disconnect and isConnected skip work while it is
     * null, but publish and subscribe need it to be set.
     */
    private MqttClient mqttClient;// MQTT客户端
    private OnConnectListener onConnectListener;// MQTT连接回调接口
    private OnDisconnectListener onDisconnectListener;// MQTT断开连接回调接口
    /**
     * Replaced on every sendMqttRequest, so parsed responses and publish failures go to whichever
     * listener was stored last.
     */
    private OnTransferResponseListener transferResponseListener;// MQTT响应线程回掉接口
    private OnConnectErrorListener onErrorListener;// MQTT错误回调接口

    private MqttManager() {
    }

    /**
     * The class loader creates INSTANCE once, on the first getInstance call, and its
     * initialization lock keeps concurrent first calls from creating two instances.
     */
    private static class Holder {
        private static final MqttManager INSTANCE = new MqttManager();
    }

    public static MqttManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 初始化
     */
    public void initialize() {
        // Any open session is closed first, so re-initializing never leaves the old connection
        // running, even when the same client object is kept.
        disconnect();
        // The client is reused only when both client ID and server URI match the current settings.
        // Changing either builds a new MqttClient, while new credentials or app key take effect at
        // the next connect or topic build without a rebuild.
        if (mqttClient != null && clientId.equals(mqttClient.getClientId())
                && serverUri.equals(mqttClient.getServerURI())) {
            // 已经初始化过，不必重新设置
            LogUtil.d("MqttManager initialize,same mqttClient");
        } else {
            try {
                // If construction throws, the exception is only logged and mqttClient keeps its
                // previous value (null on first use).
                mqttClient = new MqttClient(serverUri, clientId);
                mqttClient.setCallback(new MqttCallbackExtended() {
                    // 连接成功后回调
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        LogUtil.d("MqttManager Connected to " + serverUri);
                        if (onConnectListener != null) {
                            onConnectListener.onConnect();
                        }
                        // Subscribing here rather than after connect() restores the subscription
                        // after every reconnect too, which matters because a clean session drops
                        // subscriptions held on the server.
                        subscribe();
                    }

                    // 连接丢失时回调
                    @Override
                    public void connectionLost(Throwable cause) {
                        LogUtil.d("MqttManager Connection lost," + cause);
                        if (onDisconnectListener != null) {
                            onDisconnectListener.onDisconnect();
                        }
                        // 连接丢失时回调nebula重新连接
                        if (cause != null) {
                            NebulaManager nm = NebulaManager.getInstance();
                            nm.setExit(false);
                            nm.reTodoMqttConn();// 重连
                        }
                    }

                    // 收到消息时回调
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        LogUtil.d("MqttManager Message arrived: " + message.toString());
                        // MqttMessage.toString turns the payload bytes into text, and
                        // parseResponse runs on the client's callback thread.
                        parseResponse(message.toString());
                    }

                    // 送达消息时回调
                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        LogUtil.d("MqttManager Delivery complete");
                    }
                });
            } catch (MqttException e) {
                LogUtil.e(String.valueOf(e));
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接
     */
    public void connect() {
        if (mqttClient != null) {
            // Options are rebuilt on every call, so a username or password set after initialize
            // still takes effect here.
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the server keeps no state between sessions, and the 40-second
            // keep-alive sets how long the link may stay silent before it is treated as dead.
            options.setCleanSession(true);
            options.setKeepAliveInterval(40);
            // 设置连接的用户名密码
            options.setUserName(username);
            // password has to be non-null at this point because toCharArray is called on it.
            options.setPassword(password.toCharArray());
            try {//connect()方法是阻塞方法，直到连接成功或超时失败
                mqttClient.connect(options);
            } catch (MqttException e) {
                LogUtil.e("MqttManager-connect()-" + e);
                e.printStackTrace();
                // mqtt连接异常视为nebula断开连接
                if (onDisconnectListener != null) {
                    onDisconnectListener.onDisconnect();
                }
            }
        }
    }

    /**
     * 断开
     */
    public void disconnect() {
        // Disconnect is tried only while connected; a failure is printed and otherwise ignored,
        // and the client object stays in place for reuse.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发布
     */
    public void publish(String topic, String payload) {
        MqttMessage message = new MqttMessage();
        // getBytes encodes with the platform default charset.
        message.setPayload(payload.getBytes());
        try {// topic参数未使用，由appKey和clientId拼接
            mqttClient.publish("/ecr-req/" + appKey + "/" + clientId, message);
            LogUtil.d("MqttManager req: " + payload);
        } catch (MqttException e) {
            e.printStackTrace();
            // A publish failure is reported to the current response listener as ERR_REQUEST rather
            // than thrown to the caller.
            if (transferResponseListener != null) {
                transferResponseListener.onError(NebulaCode.ERR_REQUEST, "Send request failed");
            }
        }
    }

    /**
     * 订阅
     */
    public void subscribe() {
        try {
            // Example: app key "k1" and client ID "d9" give /ecr-res/k1/d9, which pairs with the
            // request topic /ecr-req/k1/d9 used by publish.
            mqttClient.subscribe("/ecr-res/" + appKey + "/" + clientId, 1); // QoS为1
            LogUtil.d("MqttManager " + "Subscribed to topic");
        } catch (MqttException e) {
            LogUtil.e("MqttManager " + "Failed to subscribe");
            e.printStackTrace();
        }
    }

    /**
     * Stores the listener before publishing so that a response arriving on the callback thread
     * finds it; null is passed as the topic because publish builds its own.
     */
    public void sendMqttRequest(final String request, OnTransferResponseListener transferResponseListener) {
        this.transferResponseListener = transferResponseListener;
        publish(null, request);
    }

    /**
     * 处理响应数据
     */
    void parseResponse(String res) {
        // A null result from fromJson selects the ERR_RESPONSE error path, and a non-null result
        // goes to onResponse. With no listener set, the message is dropped either way.
        TransferMsg.Response response = JsonUtils.fromJson(res, TransferMsg.Response.class);
        if (response != null) {
            if (transferResponseListener != null) {
                transferResponseListener.onResponse(response);
            }
        } else {
            if (transferResponseListener != null) {
                transferResponseListener.onError(NebulaCode.ERR_RESPONSE, "Cannot parse response");
            }
        }
    }

    /**
     * 是否已经连接
     */
    public boolean isConnected() {
        // Any exception thrown while the client checks its state counts as not connected.
        boolean isConn = false;
        if (mqttClient != null) {
            try {
                isConn = mqttClient.isConnected();
            } catch (Exception e) {
                isConn = false;
            }
            return isConn;
        } else {
            return false;
        }
    }

    //****************************set********************************

    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
        this.onDisconnectListener = onDisconnectListener;
    }
//****************************set********************************

}
