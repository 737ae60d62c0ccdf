/*
 * Represents one payment request sent over a BaseNebulaClient. Its category and JSON payload are
 * packed into a PaymentRequest, which is wrapped in a TransferMsg.Request. send checks the
 * connection, then sends at once if a package was set through setPaymentRequestPkgName. Otherwise
 * it first queries apps for the category and lets the Callback pick one. cancel and isRunning act
 * on the chosen package name, and isRunning blocks the caller for up to 10 seconds.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnCancelListener;
import com.pax.nebula.sdk.listener.OnErrorListener;
import com.pax.nebula.sdk.listener.OnQueryAppListener;
import com.pax.nebula.sdk.listener.OnQueryRunningListener;
import com.pax.nebula.sdk.listener.OnResponseListener;
import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerRequest<RESPONSE> {

    private final BaseNebulaClient channel;
    private final String appId;
    private final String category;
    private final PaymentMessage.PaymentRequest paymentData = new PaymentMessage.PaymentRequest();
    private final Callback<RESPONSE> callback;
    private final TransferCallback responseListener;

    ServerRequest(
            BaseNebulaClient channel,
            String category,
            String jsonData,
            String appId,
            Class<RESPONSE> classOfResponse,
            Callback<RESPONSE> callback
    ) {
        this.channel = channel;
        this.category = category;
        this.appId = appId;
        this.callback = callback;
        this.paymentData.setCategory(category);
        this.paymentData.setJsonData(jsonData);
        // The same callback is passed as both response and error listener, so one Callback object
        // receives either outcome of the sent payment.
        this.responseListener = new TypedResponseCallback<>(classOfResponse, this.callback, this.callback);
    }

    /**
     * Send the payment request
     */
    public synchronized void send() {
        // Fails fast with ERR_DISCONNECT; no query or request is sent while disconnected.
        if (!channel.isConnected()) {
            callback.onError(NebulaCode.ERR_DISCONNECT, "Device not connect");
            return;
        }
        // if chose an app arleady，directly send payment
        String packageName = paymentData.getPackageName();
        // A package set earlier skips the app query. The chosen package also stays in paymentData,
        // so a second send reuses it.
        if (packageName != null && !packageName.isEmpty()) {
            sendPayment();
            return;
        }
        // query app that support the category
        channel.queryApp(category, new OnQueryAppListener() {
            @Override
            public void onQuery(@NotNull List<QueryAppData> queryAppDataList) {
                // A null choice ends the flow with ERR_SELECT_APP. A non-null choice is stored in
                // paymentData before sending, which cancel and isRunning later rely on.
                String appPackageName = callback.onChooseApp(queryAppDataList);
                if (appPackageName == null) {
                    callback.onError(NebulaCode.ERR_SELECT_APP, "No application selected");
                } else {
                    paymentData.setPackageName(appPackageName);
                    sendPayment();
                }
            }

            @Override
            public void onError(int code, @Nullable String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Serializes the whole PaymentRequest, with its category, JSON data and package name, as the
     * message payload and stamps it with the current time in milliseconds.
     */
    private synchronized void sendPayment() {
        TransferMsg.Request request = new TransferMsg.Request();
        request.setAppId(appId);
        request.setType("com.pax.nebula.message.Payment");
        request.setJsonData(JsonUtils.toJson(paymentData));
        request.setTime(new Date().getTime());
        channel.sendRequest(request, responseListener);
    }

    /**
     * Cancel the paying transaction
     *
     * @param listener      The callback for getting result of canceling
     */
    public synchronized void cancel(@NotNull OnCancelListener listener) {
        // isRunning can block for up to 10 seconds, and cancel holds this object's lock meanwhile,
        // so send waits too.
        if (!isRunning()) {
            listener.onError(NebulaCode.ERR_NOT_RUNNING, "Transaction is not running");
            return;
        }
        String packageName = paymentData.getPackageName();

        if (packageName == null || packageName.isEmpty()) {
            listener.onError(NebulaCode.ERR_SELECT_APP, "No application selected");
            return;
        }

        // The cancel message carries only the package name; replies go to the given listener
        // through CancelCallback.
        CancelMessage.CancelRequest request = new CancelMessage.CancelRequest();
        request.setPackageName(packageName);
        TransferMsg.Request item = new TransferMsg.Request();
        item.setAppId(appId);
        item.setType("com.pax.nebula.message.Cancel");
        item.setJsonData(JsonUtils.toJson(request));
        item.setTime(new Date().getTime());
        channel.sendRequest(item, new CancelCallback(listener));
    }

    /**
     * Query the paying transaction is running or not
     *
     * @return True: running; False: not running
     */
    public boolean isRunning() {
        String packageName = paymentData.getPackageName();
        // Without a chosen package, nothing is queried and false is returned at once.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        // The single-element array lets the anonymous listener write back to this method. The
        // latch makes the caller wait until either listener method counts it down, and that
        // countdown also makes the written value visible here.
        final boolean[] result = {false};
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The query runs on a background thread from ThreadUtils while this thread waits on the
        // latch.
        ThreadUtils.runOnBackground(() -> {
            channel.isRunning(packageName, new OnQueryRunningListener() {
                @Override
                public void onQuery(boolean isRunning) {
                    LogWrapper.v(packageName + " is running: " + isRunning);
                    result[0] = isRunning;
                    countDownLatch.countDown();
                }

                @Override
                public void onError(int code, @Nullable String message) {
                    LogWrapper.d("Query " + packageName + " running state failed, code = " + code + ", message = " + message);
                    result[0] = false;
                    countDownLatch.countDown();
                }
            });
        });
        try {
            // On timeout the result stays false and resetQRunProcessor is called on the channel.
            // For example, no reply within 10 s returns false.
            boolean awaitResult = countDownLatch.await(10, TimeUnit.SECONDS);
            LogWrapper.v("Await result: " + awaitResult);
            if (!awaitResult) {
                if (channel != null) {
                    channel.resetQRunProcessor();
                }
            }
        } catch (InterruptedException e) {
            LogWrapper.e("Await failed", e);
            // Restores the interrupt flag for callers. The method then returns the current result,
            // which is false if no reply came.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * Set the payment app packagename.Must be called before {@link ServerRequest#send()}
     */
    public void setPaymentRequestPkgName(String pkgName) {
        // Null, empty or blank names are ignored and leave any earlier choice in place. Other
        // names are stored trimmed, for example " pkg " becomes "pkg".
        if (pkgName == null || pkgName.trim().isEmpty()) {
            return;
        }

        paymentData.setPackageName(pkgName.trim());
    }


    /**
     * Combines the error, response and app-choice callbacks into one object that send uses for
     * every outcome.
     */
    public interface Callback<RESPONSE> extends OnErrorListener, OnResponseListener<RESPONSE> {

        /**
         * Callback for choosing paying app, This callback is called after send paying request but has
         * multiple paying app installed.
         *
         * @param appList paying app list
         * @return App package name
         */
        @Nullable
        String onChooseApp(@NotNull List<QueryAppData> appList);
    }
}
