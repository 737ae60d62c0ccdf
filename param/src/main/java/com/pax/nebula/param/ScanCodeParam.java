/*
 * Defines the request and response pair for a QR code payment, tagged by its CATEGORY string. The
 * request combines an amount, an optional currency code and a ScanMode that chooses whether the
 * POS scans the customer's code or shows its own; the response adds nothing to the shared
 * transaction response.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ScanCode
 */
public final class ScanCodeParam {
    public static final String CATEGORY = "com.pax.payment.ScanCode";

    private ScanCodeParam() {}

    public enum ScanMode {
        /**
         * POS scan QR code.
         */
        SCAN_CODE,
        /**
         * POS show QR code.
         */
        SHOW_CODE
    }

    public static final class Response extends TransResponse {

    }

    public static class Request extends Base.BaseRequest {
        private long amount;
        /**
         * Has no default, so a request built without setScanMode carries null and toString prints
         * scanMode=null; once set, the enum name is printed instead, for example
         * scanMode=SHOW_CODE.
         */
        private ScanMode scanMode;
        private String currencyCode;

        public long getAmount() {
            return amount;
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }

        @Nullable
        public ScanMode getScanMode() {
            return scanMode;
        }

        public void setScanMode(@Nullable ScanMode scanMode) {
            this.scanMode = scanMode;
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
                    ", scanMode=" + scanMode +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }
    }
}
