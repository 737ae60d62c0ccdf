/*
 * Keeps one process-wide, lock-guarded record of an outstanding connection check: markSent starts
 * it, isTimedOut expires it and reset clears it.
 */
package com.pax.nebula.sdk;

class ConnectionChecker {
    /**
     * Tracks a pending connection check; it times out when no response arrives within the given timeout
     */
    private static boolean pending = false;
    private static long sentTime = 0;

    private ConnectionChecker() {
    }

    static synchronized void markSent() {
        pending = true;
        sentTime = System.currentTimeMillis();
    }

    static synchronized boolean isPending() {
        return pending;
    }

    static synchronized boolean isTimedOut(int timeout) {
        if (!pending) {
            return false;
        }

        LogWrapper.v("Check connection: send time = " + sentTime +
                ", timeout = " + timeout +
                ", current time = " + System.currentTimeMillis());
        // Times are in milliseconds. Example: sent at 1000 with timeout 300, a call at 1400 sees
        // 400 > 300, clears the check and returns true; later calls return false until markSent.
        if (sentTime > 0 && System.currentTimeMillis() - sentTime > timeout) {
            pending = false;
            sentTime = 0;
            return true;
        }
        return false;
    }

    static synchronized void reset() {
        pending = false;
        sentTime = 0;
    }
}
