/*
 * Gson bodies for asking whether an app is running: the request names the package and the response
 * carries a single flag.
 */
package com.pax.nebula.sdk;

/**
 * Body types for Query_Running, which asks whether a payment app is running.
 */
class QueryRunningMessage {

    @DoNotProguard
    static final class QueryRunningRequest {
        private String packageName;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    @DoNotProguard
    static final class QueryRunningResponse {
        /**
         * Gson reads fields, so the JSON key is isRunning. Renaming the field changes the wire
         * name even though the accessors stay the same.
         */
        private boolean isRunning;

        public boolean isRunning() {
            return isRunning;
        }

        public void setRunning(boolean running) {
            isRunning = running;
        }
    }
}
