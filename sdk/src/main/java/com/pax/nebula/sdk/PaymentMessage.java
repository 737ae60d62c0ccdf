package com.pax.nebula.sdk;

/**
 * Body types for the Payment message. The request carries the transaction category and its parameters as JSON; the response carries the result as JSON.
 */
class PaymentMessage {

    @DoNotProguard
    static final class PaymentRequest {
        private String category;
        private String jsonData;
        private String packageName;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getJsonData() {
            return jsonData;
        }

        public void setJsonData(String jsonData) {
            this.jsonData = jsonData;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    @DoNotProguard
    static final class PaymentResponse {
        private String jsonData;

        public String getJsonData() {
            return jsonData;
        }

        public void setJsonData(String jsonData) {
            this.jsonData = jsonData;
        }
    }
}
