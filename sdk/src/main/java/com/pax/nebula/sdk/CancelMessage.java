/*
 * Holds the cancel message type string and its two JSON bodies: the request names a package, the
 * response says whether the cancel happened.
 */
package com.pax.nebula.sdk;

class CancelMessage {

    static final String TYPE = "com.pax.nebula.message.Cancel";

    @DoNotProguard
    static final class CancelRequest {
        private String packageName;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    @DoNotProguard
    static final class CancelResponse {
        /**
         * Read by CancelCallback and passed to OnCancelListener.onCancel; defaults to false.
         */
        private boolean isCanceled;

        public boolean isCanceled() {
            return isCanceled;
        }

        public void setCanceled(boolean canceled) {
            isCanceled = canceled;
        }
    }
}
