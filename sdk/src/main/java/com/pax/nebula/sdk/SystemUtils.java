/*
 * Singleton Sleeper that blocks the calling thread for at least the requested time, even when an
 * interrupt arrives. It keeps the thread's interrupt flag set on return.
 */
package com.pax.nebula.sdk;

class SystemUtils implements Sleeper {

    private SystemUtils() {
    }

    private static class SingletonHolder {
        private static final SystemUtils INSTANCE = new SystemUtils();
    }

    static SystemUtils getInstance() {
        return SystemUtils.SingletonHolder.INSTANCE;
    }

    @Override
    public void sleep(long milliseconds) {
        long waitTime = milliseconds;
        long startTime = System.currentTimeMillis();
        boolean interrupted = false;
        do {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                LogWrapper.e("Thread InterruptedException", e);
                interrupted = true;
                Thread.currentThread().interrupt();
            }
            // Remaining time is measured from the start, so the loop ends only once the whole
            // duration has passed. For example, a 500 ms request ends no earlier than startTime +
            // 500.
            waitTime = startTime + milliseconds - System.currentTimeMillis();
        } while (waitTime > 0);

        // Restore the interrupted thread status
        if (interrupted) {
            // Sets the interrupt flag again on exit when any sleep was interrupted, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

}
