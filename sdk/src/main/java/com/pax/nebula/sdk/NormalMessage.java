/*
 * Gson body classes for free-text messages, one type for each direction. Each carries a package
 * name and a message text, and both keep their field names through @DoNotProguard because those
 * names are the JSON keys.
 */
package com.pax.nebula.sdk;

/**
 * Body types for the Normal message, a free text sent to or received from a payment app.
 */
class NormalMessage {

    @DoNotProguard
    static final class NormalRequest {
        private String packageName;
        private String message;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Has the same fields and JSON keys as NormalRequest, so a body of either shape parses into
     * both.
     */
    @DoNotProguard
    static final class NormalResponse {
        private String packageName;
        private String message;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
