/*
 * Builds TransferMsg requests for sending messages, syncing bills, querying apps, launching apps
 * and checking running apps. Each request is stamped with the client's app id and the current
 * time, then passed with an optional callback to a RequestRouter through the synchronized
 * two-argument sendRequest. Device responses go through a new ResponseChain built from a copy of
 * the interceptor list, while device errors and disconnects go to the router. start registers the
 * disconnect listener, and stop removes it and reports a disconnect to the router itself. Every
 * send method checks isConnected first: when disconnected nothing is sent and a supplied listener
 * gets ERR_DISCONNECT, while sendMessage only logs.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnLaunchAppListener;
import com.pax.nebula.sdk.listener.OnMsgReceiveListener;
import com.pax.nebula.sdk.listener.OnQueryAppListener;
import com.pax.nebula.sdk.listener.OnQueryRunningListener;
import com.pax.nebula.sdk.listener.OnSyncBillListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;
import com.pax.nebula.sdk.transfer.OnTransferResponseListener;
import com.pax.nebula.sdk.transfer.TransferDevice;
import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseNebulaClient {

    /**
     * Receives every request and callback from the two-argument sendRequest, plus device errors
     * and disconnects; each response chain is also built around it.
     */
    private final RequestRouter router = new RequestRouter(this);
    @NotNull
    private final TransferDevice transferDevice;
    private final String appId;
    /**
     * Copy-on-write, so a concurrent add or remove cannot disturb the copy taken for each incoming
     * response; entries added later go after the three from the constructor.
     */
    private final List<ResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<>();
    /**
     * Listeners told of each normal message; copy-on-write so they can be changed from any thread.
     */
    private final List<OnMsgReceiveListener> messageListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept as one object so start and stop add and remove the same listener instance.
     */
    private final OnDisconnectListener disconnectListener = router::onDisconnect;

    protected BaseNebulaClient(@NotNull String appId, @NotNull TransferDevice transferDevice) {
        this.appId = appId;
        this.transferDevice = transferDevice;

        // The list order set here is the order handed to each ResponseChain;
        // AppIdFilterInterceptor only calls chain.next for responses with this client's app id.
        responseInterceptors.add(VersionCheckInterceptor.getInstance());
        responseInterceptors.add(new AppIdFilterInterceptor(appId));
        responseInterceptors.add(new NormalMessageInterceptor((packageName, message) -> {
            // A copy is notified, so a listener added or removed during delivery only takes effect
            // for the next message.
            List<OnMsgReceiveListener> listeners = new LinkedList<>(messageListeners);
            LogWrapper.v("Receive message, package name = " + packageName + ", message = " + message + ", notify " + listeners.size() + " listener");
            for (OnMsgReceiveListener listener : listeners) {
                listener.onReceive(packageName, message);
            }
        }));

        transferDevice.setOnResponseListener(new OnTransferResponseListener() {
            @Override
            public void onResponse(@NotNull TransferMsg.Response response) {
                LogWrapper.d("On device response, execute response chain");
                // A fresh chain over a copy of the list is built per response, so interceptors
                // added or removed while a response is in progress do not change it.
                new ResponseChain(router, new ArrayList<>(responseInterceptors)).next(response);
            }

            @Override
            public void onError(int errorCode, @Nullable String errorMessage) {
                LogWrapper.e("Receive response error. Code = " + errorCode + ", message = " + errorMessage);
                // Errors bypass the interceptors entirely and go to the router.
                router.onError(errorCode, errorMessage);
            }
        });
    }

    @NotNull
    String getIdentifier() {
        return transferDevice.getIdentifier();
    }

    /**
     * 服务开始运行
     */
    public void start() {
        transferDevice.start();
        transferDevice.addOnDisconnectListener(disconnectListener);
    }

    /**
     * 停止服务
     */
    public void stop() {
        transferDevice.stop();
        transferDevice.removeOnDisconnectListener(disconnectListener);
        // Called directly because the listener was just removed, so the router still receives a
        // disconnect even though the device can no longer deliver one to it.
        disconnectListener.onDisconnect();
    }

    /**
     * 重置transfer
     */
    public void reset() {
        transferDevice.reset();
    }

    /**
     * device是否连接
     */
    public boolean isConnected() {
        return transferDevice.isConnected();
    }

    /**
     * 添加消息监听
     *
     * @param listener 消息监听
     */
    public void addMessageListener(@NotNull OnMsgReceiveListener listener) {
        // Duplicates are kept; the same listener added twice is notified twice per message.
        messageListeners.add(listener);
    }

    /**
     * 移除消息监听
     *
     * @param listener 消息监听
     */
    public void removeMessageListener(@NotNull OnMsgReceiveListener listener) {
        // Removes only the first occurrence, per List.remove.
        messageListeners.remove(listener);
    }

    public void clearMessageListeners() {
        messageListeners.clear();
    }

    public void addResponseInterceptor(@NotNull ResponseInterceptor interceptor) {
        // Uses the same monitor as the two-argument sendRequest, so the change waits for any
        // dispatch in progress.
        synchronized (this) {
            responseInterceptors.add(interceptor);
        }
    }

    public void removeResponseInterceptor(@NotNull ResponseInterceptor interceptor) {
        synchronized (this) {
            responseInterceptors.remove(interceptor);
        }
    }

    protected String getAppId() {
        return appId;
    }

    /**
     * 发送消息
     *
     * @param packageName 消息内容 package name
     * @param message     消息内容
     */
    public void sendMessage(@NotNull String packageName, @NotNull String message) {
        // Dropped with only a log when disconnected; the caller gets no result.
        if (!isConnected()) {
            LogWrapper.e("Device not connect");
            return;
        }
        NormalMessage.NormalRequest msg = new NormalMessage.NormalRequest();
        msg.setPackageName(packageName);
        msg.setMessage(message);

        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(getAppId());
        request.setType("com.pax.nebula.message.Normal");
        request.setJsonData(JsonUtils.toJson(msg));
        // Epoch milliseconds from Date.getTime, as in every request built here.
        request.setTime(new Date().getTime());

        // Sent with a null callback; the caller has no per-request result.
        sendRequest(request, null);
    }

    /**
     * 发送价格同步消息
     *
     * @param syncBillList 价格同步列表
     * @param currencyCode 币种代码
     * @param listener     结果监听
     */
    public void sendBill(@Nullable List<SyncBillData> syncBillList, @Nullable String currencyCode, @Nullable OnSyncBillListener listener) {
        // Logs and, if a listener was given, reports ERR_DISCONNECT; nothing is sent.
        if (!isConnected()) {
            LogWrapper.e("Device not connect");
            if (listener != null) {
                listener.onError(NebulaCode.ERR_DISCONNECT, "Device not connect");
            }
            return;
        }
        SyncBillMessage.SyncBillBody syncBill = new SyncBillMessage.SyncBillBody();
        // Both values may be null and are serialized as given; an empty or null list is not
        // rejected.
        syncBill.setList(syncBillList);
        syncBill.setCurrencyCode(currencyCode);

        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(getAppId());
        request.setType("com.pax.nebula.message.Sync_Bill");
        request.setJsonData(JsonUtils.toJson(syncBill));
        request.setTime(new Date().getTime());

        // The bill is sent even without a listener, just with no callback.
        if (listener != null) {
            sendRequest(request, new SyncBillCallback(listener));
        } else {
            sendRequest(request, null);
        }
    }

    /**
     * 查询应用列表
     *
     * @param category 应用类型
     * @param listener 结果监听
     */
    public void queryApp(@NotNull String category, @NotNull OnQueryAppListener listener) {
        // The listener is required here and is told of the disconnect without any log line.
        if (!isConnected()) {
            listener.onError(NebulaCode.ERR_DISCONNECT, "Device not connect");
            return;
        }
        LogWrapper.d("Query app: category = " + category);

        QueryAppMessage.QueryAppRequest queryAppRequest = new QueryAppMessage.QueryAppRequest();
        queryAppRequest.setCategory(category);

        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(getAppId());
        request.setType(QueryAppMessage.TYPE);
        request.setJsonData(JsonUtils.toJson(queryAppRequest));
        request.setTime(new Date().getTime());

        sendRequest(request, new QueryAppCallback(listener));
    }

    /**
     * 启动应用
     *
     * @param packageName 应用包名
     * @param className   activity类名
     * @param listener    结果监听器
     */
    @BetaApi
    protected void launchApp(@NotNull String packageName, @Nullable String className,
                             @Nullable OnLaunchAppListener listener) {
        if (!isConnected()) {
            if (listener != null) {
                listener.onError(NebulaCode.ERR_DISCONNECT, "Device not connect");
            }
            return;
        }
        // This overload targets a package and activity class; className may be null, and action
        // and category are not set.
        LaunchMessage.LaunchRequest msg = new LaunchMessage.LaunchRequest();
        msg.setPackageName(packageName);
        msg.setClassName(className);

        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(getAppId());
        // Both launchApp overloads use the same type and callback; only the body fields differ.
        request.setType("com.pax.nebula.message.Launch");
        request.setJsonData(JsonUtils.toJson(msg));
        request.setTime(new Date().getTime());

        if (listener != null) {
            sendRequest(request, new LaunchAppCallback(listener));
        } else {
            sendRequest(request, null);
        }
    }

    /**
     * 启动应用
     *
     * @param packageName 应用包名
     * @param action      action
     * @param category    category
     * @param listener    结果监听器
     */
    @BetaApi
    protected void launchApp(@Nullable String packageName, @NotNull String action, @NotNull String category,
                             @Nullable OnLaunchAppListener listener) {
        if (!isConnected()) {
            if (listener != null) {
                listener.onError(NebulaCode.ERR_DISCONNECT, "Device not connect");
            }
            return;
        }
        // This overload targets by action and category; packageName may be null and className is
        // not set.
        LaunchMessage.LaunchRequest msg = new LaunchMessage.LaunchRequest();
        msg.setPackageName(packageName);
        msg.setAction(action);
        msg.setCategory(category);

        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(getAppId());
        request.setType("com.pax.nebula.message.Launch");
        request.setJsonData(JsonUtils.toJson(msg));
        request.setTime(new Date().getTime());

        if (listener != null) {
            sendRequest(request, new LaunchAppCallback(listener));
        } else {
            sendRequest(request, null);
        }
    }

    /**
     * Used by processors such as DirectSendProcessor and LatestRequestProcessor to put a request
     * on the device; not synchronized, unlike the two-argument overload.
     */
    void sendRequest(@NotNull TransferMsg.Request request) {
        // 直接交给设备发送，不经过处理器
        transferDevice.request(request);
    }

    /**
     * Synchronized so that concurrent callers hand requests to the router one at a time.
     */
    synchronized void sendRequest(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
        router.dispatch(request, callback);
    }

    /**
     * 生成远程请求payment
     *
     * @return 请求payment
     */
    @NotNull
    public <RESP> ServerRequest<RESP> createRequest(@NotNull String category, @NotNull Object payment, @NotNull Class<RESP> clz, @NotNull ServerRequest.Callback<RESP> callback) {
        // A String payment becomes the body unchanged; any other object is serialized with
        // JsonUtils.toJson. Unlike the send methods, no connection check happens here.
        return new ServerRequest<>(this, category, (payment instanceof String) ? payment.toString() : JsonUtils.toJson(payment), getAppId(), clz, callback);
    }

    /**
     * 查询应用是否正在运行
     *
     * @param packageName 应用包名
     * @param listener    结果监听器
     */
    public void isRunning(@Nullable String packageName, @NotNull OnQueryRunningListener listener) {
        if (!isConnected()) {
            // As with queryApp, the listener is required and told directly, with no log.
            listener.onError(NebulaCode.ERR_DISCONNECT, "Device not connect");
            return;
        }

        QueryRunningMessage.QueryRunningRequest msg = new QueryRunningMessage.QueryRunningRequest();
        // A null packageName goes into the body as is.
        msg.setPackageName(packageName);

        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(getAppId());
        request.setType("com.pax.nebula.message.Query_Running");
        request.setJsonData(JsonUtils.toJson(msg));
        request.setTime(new Date().getTime());

        sendRequest(request, new QueryRunningCallback(listener));
    }

    protected void resetProcessorStatus() {
        // Clears the router's trans processor only; transTimeout also clears the query-app
        // processor.
        router.clearTransProcessor();
    }

    protected void resetQRunProcessor() {
        router.clearRunningQueue();
    }

    /**
     * 过程超时处理
     */
    public void transTimeout() {
        // Runs the same step as resetProcessorStatus first, then clearQueryAppProcessor.
        router.clearTransProcessor();
        router.clearQueryAppProcessor();
    }
}
