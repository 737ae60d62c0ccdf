/*
 * Bounded, thread-safe queue that never rejects an offer: when full, it drops the oldest element
 * to make room. Capacity 1 uses a single field instead of an ArrayBlockingQueue, so offer just
 * overwrites. All methods synchronize on the queue, so the poll-then-offer pair is atomic.
 */
package com.pax.nebula.sdk;

import java.util.concurrent.ArrayBlockingQueue;

public class SmartDiscardingQueue<E>{
    private ArrayBlockingQueue<E> queue;
    private final int capacity;
    private E singleItem; // 单元素存储

    public SmartDiscardingQueue(int capacity) {
        // A zero or negative capacity is rejected with IllegalArgumentException.
        if (capacity <= 0) {
            throw new IllegalArgumentException("容量必须为正数");
        }
        this.capacity = capacity;
        if (capacity > 1) {
            this.queue = new ArrayBlockingQueue<>(capacity);
        } else {
            this.singleItem = null;
        }
    }

    // 添加数据：容量为1时直接覆盖，否则使用队列逻辑
    public synchronized void offer(E item) {
        // With capacity 1, offering null empties the slot. With a larger capacity,
        // ArrayBlockingQueue rejects null with a NullPointerException.
        if(capacity == 1) {
            singleItem = item;
        } else {
            // Example: capacity 3 holding a, b, c; offering d removes a, leaving b, c, d.
            if (queue.size() >= capacity) {
                queue.poll();
                queue.offer(item);
            } else {
                queue.offer(item);
            }
        }
    }

    // 获取并移除头部数据
    public synchronized E poll() {
        if(capacity == 1) {
            E item = singleItem;
            singleItem = null;
            return item;
        }
        return queue.poll();
    }

    // 允许获取队列大小
    public synchronized int size() {
        return capacity == 1 ? (singleItem != null ? 1 : 0) : queue.size();
    }


    // 允许检查队列是否为空
    public synchronized boolean isEmpty() {
        return capacity == 1 ? (singleItem == null) : queue.isEmpty();
    }

    // 允许连续获取但不移除头部数据
    public synchronized E peek() {
        if(capacity == 1) {
            return singleItem;
        }
        return queue.peek();
    }
}
