/*
 * Defines the request and response pair for voiding a transaction by its voucher number, tagged by
 * its CATEGORY string; the response is the shared transaction response unchanged.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

/**
 * Void
 */
public final class VoidParam {
    public static final String CATEGORY = "com.pax.payment.Void";

    private VoidParam() {}

    public static final class Response extends TransResponse {
    }

    public static class Request extends Base.BaseRequest {
        private int voucherNo;

        public int getVoucherNo() {
            return voucherNo;
        }

        /**
         * The Range annotation documents 0 to 999999 as the expected range, but the setter stores
         * any int as given.
         */
        public void setVoucherNo(@Range(from = 0, to = 999999) int voucherNo) {
            this.voucherNo = voucherNo;
        }

        @NotNull
        @Override
        public String toString() {
            return "Request{" +
                    "sdkVersion=" + sdkVersion +
                    ", voucherNo=" + voucherNo +
                    '}';
        }
    }
}
