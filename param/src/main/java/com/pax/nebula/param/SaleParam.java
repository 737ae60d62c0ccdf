/*
 * Defines the request and response pair for a sale, tagged by its CATEGORY string. The request
 * keeps the purchase amount and the tip in two separate long fields, plus an optional currency
 * code; nothing here adds the tip to the amount, so each is passed on exactly as set. The response
 * is the shared transaction response unchanged.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sale
 */
public final class SaleParam {
    public static final String CATEGORY = "com.pax.payment.Sale";

    private SaleParam() {}

    public static final class Response extends TransResponse {
    }

    public static class Request extends Base.BaseRequest {
        /**
         * <p>Purchase amount.</p>
         */
        private long amount;
        /**
         * <p>Tip amount.</p>
         */
        private long tipAmount;

        /**
         * Null unless set; the getter then returns null and toString prints currencyCode='null'.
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
