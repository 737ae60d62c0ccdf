/*
 * Defines the query-app message type that queryApp sends and its JSON bodies: the request carries
 * an app category, the response a list of QueryAppData.
 */
package com.pax.nebula.sdk;

import java.util.List;

class QueryAppMessage {

    static final String TYPE = "com.pax.nebula.message.Query_App";

    @DoNotProguard
    static final class QueryAppRequest {
        private String category;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }

    @DoNotProguard
    static final class QueryAppResponse {
        private List<QueryAppData> appDataList;

        public List<QueryAppData> getAppDataList() {
            return appDataList;
        }

        public void setAppDataList(List<QueryAppData> appDataList) {
            this.appDataList = appDataList;
        }
    }
}
