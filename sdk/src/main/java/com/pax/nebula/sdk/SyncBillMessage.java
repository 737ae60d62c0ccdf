/*
 * Holds the Sync Bill message type and its body, which carries the bill list and a currency code.
 */
package com.pax.nebula.sdk;

import java.util.List;

class SyncBillMessage {
    /**
     * This is used as a switch case label in RequestRouter, so it must remain a compile-time
     * constant.
     */
    static final String TYPE = "com.pax.nebula.message.Sync_Bill";

    @DoNotProguard
    static final class SyncBillBody {
        private List<SyncBillData> list;
        private String currencyCode;

        public List<SyncBillData> getList() {
            return list;
        }

        public void setList(List<SyncBillData> list) {
            this.list = list;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }
    }
}
