/*
 * Sends requests one after another through the client and matches each response to the queue head
 * by request id. process enqueues a request and calls sendNext. onResponse completes the head and
 * calls sendNext again, so the queue drains one round trip at a time. When waitForResponse is
 * false, a request without a callback is sent and removed at once, and its id is remembered so its
 * late response is recognised and skipped. Disconnects and transfer errors empty the whole queue
 * and notify each pending callback.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class QueueRequestProcessor implements RequestProcessor {
    private static final String TAG = "QueueReqProcessor";
    /**
     * Only the head entry may be in flight, and entries behind it wait unsent.
     */
    private final Queue<QueueEntry> queue = new ConcurrentLinkedQueue<>();
    private final Set<String> droppedIds = new CopyOnWriteArraySet<>();
    private final BaseNebulaClient sender;
    private final boolean waitForResponse;

    QueueRequestProcessor(@NotNull BaseNebulaClient sender, boolean waitForResponse) {
        this.sender = sender;
        this.waitForResponse = waitForResponse;
    }

    @Override
    public void process(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
        this.queue.offer(new QueueEntry(request, callback));

        sendNext();
    }

    private void sendNext() {
        QueueEntry entry = this.queue.peek();
        // A head already marked sent is still awaiting its response, so nothing else goes out and
        // at most one request is in flight.
        if (entry == null || entry.sent) {
            return;
        }

        this.sender.sendRequest(entry.request);
        entry.markSent();

        if (this.waitForResponse) {
            LogWrapper.v(TAG + " sent done, wait response");
        } else {
            // Example with waitForResponse false, A without a callback queued before B with one: A
            // is sent, its id is recorded and it is polled. The recursion then sends B and stops
            // to wait for B's response.
            if (entry.callback == null) {
                LogWrapper.v(TAG + " request " + entry.request.getId() + " sent without handler, so remove from queue, and continue send");
                this.droppedIds.add(entry.request.getId());
                this.queue.poll();
                sendNext();
            } else {
                LogWrapper.v(TAG + " sent done, wait response");
            }
        }
    }

    @Override
    public void onResponse(@NotNull TransferMsg.Response response) {
        String id = response.getId();
        if (id != null) {
            if (this.droppedIds.remove(id)) {
                LogWrapper.v(TAG + " receive dropped request's response: " + id);
            } else {
                // A response whose id is neither dropped nor the head's is ignored. The head stays
                // marked sent, so the following sendNext sends nothing.
                QueueEntry entry = this.queue.peek();
                if (entry != null && id.equals(entry.request.getId())) {
                    if (entry.callback != null) {
                        entry.callback.onResponse(response);
                    }
                    this.queue.poll();
                }
            }
        }

        sendNext();
    }

    @Override
    public void onDisconnect() {
        while (true) {
            QueueEntry entry = this.queue.poll();
            if (entry == null) {
                return;
            }

            if (entry.callback != null) {
                entry.callback.onDisconnect();
            }
        }
    }

    @Override
    public void onError(int code, @Nullable String message) {
        while (true) {
            QueueEntry entry = this.queue.poll();
            if (entry == null) {
                return;
            }

            if (entry.callback != null) {
                entry.callback.onError(code, message);
            }
        }
    }

    private static class QueueEntry {
        private final TransferMsg.Request request;
        private final TransferCallback callback;
        private boolean sent = false;

        public QueueEntry(@NotNull TransferMsg.Request request, @Nullable TransferCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        public void markSent() {
            this.sent = true;
        }
    }

    public void clear() {
        this.queue.clear();
    }
}
