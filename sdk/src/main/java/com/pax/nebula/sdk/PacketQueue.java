/*
 * Process-wide pair of queues tracking outgoing packets: enqueue adds to a pending queue, poll
 * moves the oldest pending packet into a sent queue stamped with the current time, and isExpire or
 * onGetAck later check or remove sent entries by age. Both queues are concurrent, and the methods
 * that move or inspect packets are synchronized on the single instance. Polling also sets the
 * shared RespAckCheck.isWaiting flag when the packet's response id equals RespAckCheck.responseId.
 */
package com.pax.nebula.sdk;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.Nullable;

class PacketQueue {

    private final Queue<Packet> requestQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Packet> sentQueue = new ConcurrentLinkedQueue<>();

    /**
     * Lazy holder: the instance is created on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class Holder {
        private static final PacketQueue instance = new PacketQueue();
    }

    public static PacketQueue getInstance() {
        return Holder.instance;
    }

    public void clearAll() {
        requestQueue.clear();
        sentQueue.clear();
    }

    public boolean isRequestEmpty() {
        return requestQueue.isEmpty();
    }

    /**
     * A null or empty respId is left unset, so poll treats both cases the same.
     */
    public synchronized void enqueue(byte[] data, String respId) {
        Packet packet = new Packet(data);
        if (respId != null && respId.length() != 0) {
            packet.setRespId(respId);
        }
        requestQueue.add(packet);
    }

    @Nullable
    public synchronized byte[] poll() {
        Packet packet = requestQueue.poll();
        if (packet != null) {
            byte[] data = packet.getData();
            long time = System.currentTimeMillis();
            // The sent copy uses the poll time as both its id and its send time, and does not
            // carry the response id.
            sentQueue.add(new Packet(time, time, data));
            if (packet.getRespId() != null && packet.getRespId().length() != 0) {
                if (packet.getRespId().equals(RespAckCheck.responseId)) {
                    RespAckCheck.isWaiting = true;
                }
            }

            return data;
        }
        return null;
    }

    /**
     * Send success, but not response
     */
    public synchronized boolean isExpire(long valid) {
        // Only the oldest sent packet is checked; if it is too old, every sent entry is discarded,
        // not just that one.
        Packet packet = sentQueue.peek();
        if (packet != null && packet.isExpire(valid)) {
            sentQueue.clear();
            return true;
        }
        return false;
    }

    /**
     * Removes the oldest sent packet and reports whether it had already exceeded valid ms; an
     * empty sent queue gives false.
     */
    public synchronized boolean onGetAck(long valid) {
        Packet packet = sentQueue.poll();
        if (packet != null) {
            return packet.isExpire(valid);
        }
        return false;
    }
}
