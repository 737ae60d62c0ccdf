/*
 * Test doubles for the SDK. Device implements TransferDevice by storing every request in a
 * blocking queue for the test to take with next(). When the test calls answer(), Device calls back
 * whatever response listener the code under test registered. Rec implements the SDK's callback
 * interfaces by turning each call into one text line in its own queue, which take() hands out in
 * arrival order. Both waits give up after five seconds.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.listener.OnCancelListener;
import com.pax.nebula.sdk.listener.OnLaunchAppListener;
import com.pax.nebula.sdk.listener.OnMsgReceiveListener;
import com.pax.nebula.sdk.listener.OnQueryAppListener;
import com.pax.nebula.sdk.listener.OnQueryRunningListener;
import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;
import com.pax.nebula.sdk.transfer.OnTransferResponseListener;
import com.pax.nebula.sdk.transfer.TransferDevice;
import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Test stand-ins: a device that records requests and lets a test push responses, and a listener that records each call. */
class Fakes {
    static final String APP = "app-1";

    static class Device implements TransferDevice {
        final BlockingQueue<TransferMsg.Request> sent = new LinkedBlockingQueue<>();
        /**
         * Set by the code under test through setOnResponseListener. answer() calls it directly, so
         * it must be registered first.
         */
        OnTransferResponseListener listener;

        public String getIdentifier() { return "fake"; }
        public void start() { }
        public void stop() { }
        public void reset() { }
        public boolean isConnected() { return true; }
        public void request(TransferMsg.Request request) { sent.add(request); }
        public void setOnResponseListener(OnTransferResponseListener l) { listener = l; }
        public void addOnConnectListener(OnConnectListener l) { }
        public void removeOnConnectListener(OnConnectListener l) { }
        public void addOnDisconnectListener(OnDisconnectListener l) { }
        public void removeOnDisconnectListener(OnDisconnectListener l) { }

        /**
         * Waits up to five seconds and fails the test if nothing was sent.
         */
        TransferMsg.Request next() throws InterruptedException {
            TransferMsg.Request r = sent.poll(5, TimeUnit.SECONDS);
            assertNotNull(r, "no request reached the device");
            return r;
        }

        /**
         * Delivers the response on the caller's thread. errMsg is "e" plus the code, so code 3
         * gives "e3", and sdkVersion is fixed at 5.
         */
        void answer(String appId, String type, String id, int code, String body) {
            TransferMsg.Response r = new TransferMsg.Response();
            r.setSdkVersion(5);
            r.setAppId(appId);
            r.setType(type);
            r.setId(id);
            r.setRetCode(code);
            r.setErrMsg("e" + code);
            r.setJsonData(body);
            listener.onResponse(r);
        }

        /**
         * Copies appId, type and id from the request, so the response matches the request it
         * answers.
         */
        void answer(TransferMsg.Request q, int code, String body) {
            answer(q.getAppId(), q.getType(), q.getId(), code, body);
        }
    }

    static class Rec implements ServerRequest.Callback<String>, OnCancelListener, OnQueryRunningListener,
            OnQueryAppListener, OnMsgReceiveListener, OnLaunchAppListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * Always returns null.
         */
        public String onChooseApp(List<QueryAppData> apps) { return null; }
        public void onResponse(String r) { events.add("ok " + r); }
        /**
         * For example, onError(-7, "x") records "err -7 x".
         */
        public void onError(int code, String message) { events.add("err " + code + " " + message); }
        public void onCancel(boolean cancelled) { events.add("cancel " + cancelled); }
        public void onQuery(boolean running) { events.add("running " + running); }
        /**
         * Records only the first package name, so the list must not be empty.
         */
        public void onQuery(List<QueryAppData> apps) { events.add("apps " + apps.get(0).getPackageName()); }
        public void onReceive(String sender, String msg) { events.add("msg " + sender + " " + msg); }
        public void onLaunch() { events.add("launched"); }

        /**
         * Returns null rather than failing when no event arrives within five seconds.
         */
        String take() throws InterruptedException { return events.poll(5, TimeUnit.SECONDS); }
    }
}
