/*
 * Defines the request and response pair for a refund, tagged by its CATEGORY string. The request
 * holds a refund amount and an optional currency code alongside the inherited SDK version, and the
 * response is the shared transaction response with nothing added.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refund
 */
public final class RefundParam {
    public static final String CATEGORY = "com.pax.payment.Refund";

    private RefundParam() {}

    public static final class Response extends TransResponse {
    }

    public static class Request extends Base.BaseRequest {
        /**
         * Primitive long, so an unset amount reads as zero rather than null.
         */
        private long amount;

        private String currencyCode;

        public long getAmount() {
            return amount;
        }

        public void setAmount(long amount) {
            this.amount = amount;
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
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }
    }
}
