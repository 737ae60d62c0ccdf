/*
 * Routes each outgoing request and each incoming response to a processor chosen by message type,
 * so every message family has its own sending policy. All routing entry points are synchronized on
 * the router, so processors receive one call at a time. Callbacks passed to dispatch are wrapped
 * so that results reach the caller through the background runner. Disconnects and errors go to
 * every processor.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RequestRouter {
    private final RequestProcessor transProcessor;
    private final RequestProcessor runningQueryProcessor;
    private final RequestProcessor normalProcessor;
    private final RequestProcessor queryAppProcessor;
    private final RequestProcessor syncBillProcessor;
    private final RequestProcessor launchProcessor;

    /**
     * Payment and Cancel share one processor so a cancel can see the pending payment. Running
     * queries wait for each response before sending the next, while launches wait only when a
     * callback is attached. Query App and Sync Bill each get their own instance, so neither shares
     * state with the other.
     */
    RequestRouter(@NotNull BaseNebulaClient sender) {
        this.transProcessor = new TransReqProcessor(sender);
        this.runningQueryProcessor = new QueueRequestProcessor(sender, true);
        this.normalProcessor = new DirectSendProcessor(sender);
        this.queryAppProcessor = new LatestRequestProcessor(sender);
        this.syncBillProcessor = new LatestRequestProcessor(sender);
        this.launchProcessor = new QueueRequestProcessor(sender, false);
    }

    /**
     * A null type, or a type without a case, yields null, and both dispatch methods then drop the
     * message silently.
     */
    private RequestProcessor findProcessor(@Nullable String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "com.pax.nebula.message.Payment":
            case "com.pax.nebula.message.Cancel":
                return transProcessor;
            case "com.pax.nebula.message.Normal":
                return normalProcessor;
            case "com.pax.nebula.message.Query_App":
                return queryAppProcessor;
            case "com.pax.nebula.message.Query_Running":
                return runningQueryProcessor;
            case SyncBillMessage.TYPE:
                return syncBillProcessor;
            case "com.pax.nebula.message.Launch":
                return launchProcessor;
        }
        return null;
    }

    synchronized void dispatch(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
        RequestProcessor processor = this.findProcessor(request.getType());
        if (processor != null) {
            if (callback == null) {
                processor.process(request, null);
            } else {
                // Null callbacks stay null rather than being wrapped, because
                // QueueRequestProcessor checks for a missing callback to decide whether to wait
                // for a response.
                processor.process(request, new BackgroundCallback(callback));
            }
        }
    }

    synchronized void dispatch(@NotNull TransferMsg.Response response) {
        RequestProcessor processor = this.findProcessor(response.getType());
        if (processor != null) {
            processor.onResponse(response);
        }
    }

    /**
     * Passes the disconnect to every processor, under the same lock as dispatch.
     */
    synchronized void onDisconnect() {
        this.transProcessor.onDisconnect();
        this.runningQueryProcessor.onDisconnect();
        this.normalProcessor.onDisconnect();
        this.queryAppProcessor.onDisconnect();
        this.syncBillProcessor.onDisconnect();
        this.launchProcessor.onDisconnect();
    }

    synchronized void onError(int code, @Nullable String message) {
        this.transProcessor.onError(code, message);
        this.runningQueryProcessor.onError(code, message);
        this.normalProcessor.onError(code, message);
        this.queryAppProcessor.onError(code, message);
        this.syncBillProcessor.onError(code, message);
        this.launchProcessor.onError(code, message);
    }

    /**
     * Hands every callback invocation to ThreadUtils.runOnBackground instead of calling it on the
     * thread that holds the router lock.
     */
    private static class BackgroundCallback implements TransferCallback {
        @NotNull
        private final TransferCallback callback;

        BackgroundCallback(@NotNull TransferCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(@NotNull TransferMsg.Response response) {
            ThreadUtils.runOnBackground(() -> callback.onResponse(response));
        }

        @Override
        public void onDisconnect() {
            ThreadUtils.runOnBackground(callback::onDisconnect);

        }

        @Override
        public void onError(int code, @Nullable String message) {
            ThreadUtils.runOnBackground(() -> callback.onError(code, message));
        }
    }

    /**
     * These casts depend on the concrete classes built in the constructor. Changing one there
     * makes the matching clear method throw ClassCastException.
     */
    void clearQueryAppProcessor() {
        ((LatestRequestProcessor) this.queryAppProcessor).clear();
    }

    void clearRunningQueue() {
        ((QueueRequestProcessor) this.runningQueryProcessor).clear();
    }

    void clearTransProcessor() {
        ((TransReqProcessor) this.transProcessor).clear();
    }
}
