/*
 * Defines the request and response for asking about the status of an original transaction,
 * identified by its voucher number and tagged by its CATEGORY string. The response extends the
 * shared transaction response with one flag saying whether that transaction succeeded. Its
 * toString prints the flag together with the merchant, terminal, card, batch, issuer, acquirer,
 * reference, time, amount and auth code fields it inherits.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;

/**
 * QueryStatus
 */
public final class QueryStatusParam {
    public static final String CATEGORY = "com.pax.payment.QueryStatus";

    public static final class Response extends TransResponse {
        /**
         * <p>Indicates if the original transaction is success</p>
         */
        private boolean isSuccess;

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        @NotNull
        @Override
        public String toString() {
            // Every field here except isSuccess comes from the parent response, so a field added
            // there will not appear in this output unless this list is extended too.
            return "Response{" +
                    "sdkVersion=" + sdkVersion +
                    ", isSuccess=" + isSuccess +
                    ", merchantName='" + merchantName + '\'' +
                    ", merchantId='" + merchantId + '\'' +
                    ", terminalId='" + terminalId + '\'' +
                    ", cardNo='" + cardNo + '\'' +
                    ", cardType=" + cardType +
                    ", voucherNo=" + voucherNo +
                    ", batchNo=" + batchNo +
                    ", issuerName='" + issuerName + '\'' +
                    ", acquirerName='" + acquirerName + '\'' +
                    ", refNo='" + refNo + '\'' +
                    ", transTime='" + transTime + '\'' +
                    ", amount='" + amount + '\'' +
                    ", authCode='" + authCode + '\'' +
                    '}';
        }
    }

    public static class Request extends Base.BaseRequest {
        /**
         * <p>The voucher number of the original transaction</p>
         */
        private int voucherNo;

        public int getVoucherNo() {
            return voucherNo;
        }

        public void setVoucherNo(int voucherNo) {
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
