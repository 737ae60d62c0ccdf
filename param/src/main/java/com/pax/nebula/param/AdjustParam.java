/*
 * Groups the request and response types for a tip adjust on an original transaction, along with a
 * CATEGORY string that labels this kind of operation. The request carries that transaction's
 * voucher number and the tip amount, on top of the SDK version it inherits; the response adds
 * nothing to the shared transaction response.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;

/**
 * Adjust (Tip adjust)
 */
public final class AdjustParam {
    public static final String CATEGORY = "com.pax.payment.Adjust";

    private AdjustParam() {}

    public static final class Response extends TransResponse {
    }

    public static class Request extends Base.BaseRequest {
        /**
         * <p>The voucher number of the original transaction</p>
         */
        private int voucherNo;
        /**
         * <p>The amount of tip.</p>
         */
        private long tipAmount;

        public int getVoucherNo() {
            return voucherNo;
        }

        public void setVoucherNo(int voucherNo) {
            this.voucherNo = voucherNo;
        }

        public long getTipAmount() {
            return tipAmount;
        }

        public void setTipAmount(long tipAmount) {
            this.tipAmount = tipAmount;
        }

        @NotNull
        @Override
        public String toString() {
            // sdkVersion is read from the inherited protected field and printed last here, after
            // the two adjust fields.
            return "Request{" +
                    "voucherNo=" + voucherNo +
                    ", tipAmount=" + tipAmount +
                    ", sdkVersion=" + sdkVersion +
                    '}';
        }
    }

}
