/*
 * Sends one request at a time and coalesces the rest: new requests wait in pending, and when
 * nothing is being sent the whole queue moves into sending and only its newest request goes to the
 * device. A response whose id matches any request in sending is handed to every callback in that
 * batch, then the next batch is moved and sent. Disconnects and errors empty both queues and
 * notify each callback.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.Deque;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LatestRequestProcessor implements RequestProcessor {

    private static final String TAG = "LatestReqProcessor";

    /**
     * Pairs a request with its optional callback.
     */
    private static class PendingRequest {

        private final TransferMsg.Request request;
        private final TransferCallback callback;

        public PendingRequest(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    private final Queue<PendingRequest> pending = new ConcurrentLinkedQueue<>();
    /**
     * Current batch, newest first; while it is non-empty its first request is on the device and
     * moveData sends nothing.
     */
    private final Deque<PendingRequest> sending = new ConcurrentLinkedDeque<>();
    private final BaseNebulaClient client;

    LatestRequestProcessor(BaseNebulaClient client) {
        this.client = client;
    }

    @Override
    public void process(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
        pending.add(new PendingRequest(request, callback));
        moveData();
    }

    /**
     * 仅在没有发送中的请求时，把等待队列全部移入发送队列，并发送最新的一个
     */
    private void moveData() {
        if (!sending.isEmpty() || pending.isEmpty()) {
            return;
        }
        LogWrapper.v(TAG + " move data: size = " + pending.size());
        PendingRequest pendingRequest;
        while ((pendingRequest = pending.poll()) != null) {
            // offerFirst reverses the order: pending A, B, C becomes sending C, B, A, so peekFirst
            // gives C, the most recent.
            sending.offerFirst(pendingRequest);
        }
        pendingRequest = sending.peekFirst();
        if (pendingRequest != null) {
            // Only the newest is sent; the older ones in the batch are never sent themselves and
            // get the newest one's response.
            client.sendRequest(pendingRequest.request);
        }
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        String id = response.getId();
        if (id == null) {
            return;
        }
        boolean isContainRequest = false;
        outer:
        for (PendingRequest pendingRequest : sending) {
            String requestId = pendingRequest.request.getId();
            if (requestId != null && id.equals(requestId)) {
                isContainRequest = true;
                break outer;
            }
        }

        // A response with no id or with an id outside the current batch, such as a late reply,
        // changes nothing and sends nothing.
        if (!isContainRequest) {
            return;
        }

        PendingRequest pendingRequest;
        Iterator<PendingRequest> iterator = sending.iterator();
        while (iterator.hasNext()) {
            pendingRequest = iterator.next();
            LogWrapper.v(TAG + " drop request: " + pendingRequest.request);

            if (pendingRequest.callback != null) {
                // The same response object gets each request's id in turn before its callback,
                // e.g. C, then B, then A; afterwards it carries the oldest id.
                response.setId(pendingRequest.request.getId());
                pendingRequest.callback.onResponse(response);
            }
        }
        sending.clear();
        // With the batch answered, any requests queued meanwhile are moved and the newest of them
        // is sent.
        moveData();
    }

    @Override
    public void onDisconnect() {
        PendingRequest pendingRequest;
        // In-flight batch first, newest first, then waiting requests in arrival order; both queues
        // end empty.
        while ((pendingRequest = sending.pollFirst()) != null) {
            if (pendingRequest.callback != null) {
                pendingRequest.callback.onDisconnect();
            }
        }

        while ((pendingRequest = pending.poll()) != null) {
            if (pendingRequest.callback != null) {
                pendingRequest.callback.onDisconnect();
            }
        }
    }

    @Override
    public void onError(int errorCode, @Nullable String errorMessage) {
        PendingRequest pendingRequest;
        while ((pendingRequest = sending.pollFirst()) != null) {
            if (pendingRequest.callback != null) {
                pendingRequest.callback.onError(errorCode, errorMessage);
            }
        }

        while ((pendingRequest = pending.poll()) != null) {
            if (pendingRequest.callback != null) {
                pendingRequest.callback.onError(errorCode, errorMessage);
            }
        }
    }

    /**
     * Drops both queues without notifying any callback.
     */
    public void clear() {
        pending.clear();
        sending.clear();
    }
}
