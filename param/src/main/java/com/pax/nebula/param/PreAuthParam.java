/*
 * Defines the request and response pair for a pre-authorization, tagged by its CATEGORY string.
 * Beside the inherited SDK version, the request carries only an amount and an optional currency
 * code; the response reuses the shared transaction response as is.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PreAuth
 */
public final class PreAuthParam {
    public static final String CATEGORY = "com.pax.payment.PreAuth";

    private PreAuthParam() {}

    public static final class Response extends TransResponse {
    }

    public static class Request extends Base.BaseRequest {
        private long amount;

        /**
         * Stays null unless set, and toString then shows currencyCode='null'.
         */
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
