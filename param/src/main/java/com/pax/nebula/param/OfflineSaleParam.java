/*
 * Defines the request and response pair for an offline sale, tagged by its CATEGORY string. The
 * request holds the sale amount, a separate tip amount and an optional currency code, all read and
 * written through plain accessors; the response is the shared transaction response unchanged.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offline Sale
 */
public final class OfflineSaleParam {
    public static final String CATEGORY = "com.pax.payment.OfflineSale";

    private OfflineSaleParam() {}

    public static final class Response extends TransResponse {
    }

    public static class Request extends Base.BaseRequest {
        /**
         * Amount and tip are kept as separate longs, and each reads as zero when never set.
         */
        private long amount;
        private long tipAmount;

        /**
         * Left null until set, and getCurrencyCode then returns null; toString prints it as
         * currencyCode='null'.
         */
        private String currencyCode;

        public long getAmount() {
            return amount;
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public long getTipAmount() {
            return tipAmount;
        }

        public void setTipAmount(long tipAmount) {
            this.tipAmount = tipAmount;
        }

        @Nullable
        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(@Nullable String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @NotNull
        @Override
        public String toString() {
            return "Request{" +
                    "sdkVersion=" + sdkVersion +
                    ", amount=" + amount +
                    ", tipAmount=" + tipAmount +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }
    }
}
