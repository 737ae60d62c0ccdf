/*
 * Defines the settlement request and its response, tagged by its CATEGORY string. The request
 * either covers all acquirers, which is the default, or names the acquirers to settle; the
 * response holds a list of Result entries, each with an acquirer name, success flag, batch number,
 * time and date. Response extends BaseResponse directly rather than the shared transaction
 * response, so it carries only the SDK version and that list. Both toString methods build their
 * lists by hand in a bracketed form.
 */
package com.pax.nebula.param;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settle
 */
public final class SettleParam {
    public static final String CATEGORY = "com.pax.payment.Settlement";

    private SettleParam() {}

    public static final class Response extends Base.BaseResponse {
        private List<Result> resultList;

        @Nullable
        public List<Result> getResultList() {
            return resultList;
        }

        public void setResultList(@Nullable List<Result> resultList) {
            this.resultList = resultList;
        }

        @NotNull
        @Override
        public String toString() {
            // Three cases: a null list prints resultList=null, an empty one prints [], and
            // otherwise each Result is wrapped in braces and joined by commas, so two entries give
            // [{Result{...}},{Result{...}}]. A null element throws NullPointerException at
            // r.toString().
            String list = null;
            if (resultList == null) {
                list = null;
            } else {
                if (resultList.isEmpty()) {
                    list = "[]";
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    for (Result r : resultList) {
                        sb.append("{").append(r.toString()).append("}").append(",");
                    }
                    // Drops the comma added after the last entry; in this branch the loop has
                    // appended at least one entry, so the buffer is not empty here.
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 1, sb.length());
                    }
                    list = "[" + sb + "]";
                }
            }
            return "Response{" +
                    "sdkVersion=" + sdkVersion +
                    ", resultList=" + list +
                    '}';
        }
    }

    public static class Request extends Base.BaseRequest {
        /**
         * <P>Do settlement for all acquirers if true.</P>
         */
        private boolean isAllAcquirer = true;
        /**
         * <P>Names of the acquirers to settle.</P>
         */
        private List<String> acquirerNameList;

        public boolean isAllAcquirer() {
            return isAllAcquirer;
        }

        public void setAllAcquirer(boolean allAcquirer) {
            isAllAcquirer = allAcquirer;
        }

        @Nullable
        public List<String> getAcquirerNameList() {
            return acquirerNameList;
        }

        public void setAcquirerNameList(@Nullable List<String> acquirerNameList) {
            this.acquirerNameList = acquirerNameList;
        }

        @NotNull
        @Override
        public String toString() {
            // Uses the same three-way rendering as the response, but wraps each name in double
            // quotes, so names A and B print as ["A","B"] and a null name prints as "null". The
            // output labels the list acquirerName and leaves out sdkVersion.
            String list = null;
            if (acquirerNameList == null) {
                list = null;
            } else {
                if (acquirerNameList.isEmpty()) {
                    list = "[]";
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    for (String s : acquirerNameList) {
                        sb.append("\"").append(s).append("\"").append(",");
                    }
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 1, sb.length());
                    }
                    list = "[" + sb + "]";
                }
            }

            return "Request{" +
                    "isAllAcquirer=" + isAllAcquirer +
                    ", acquirerName=" + list +
                    '}';
        }
    }

    public static final class Result {
        private boolean isSuccess;
        /**
         * <P>Acquirer name</P>
         */
        private String acquirerName;
        private int batchNo;
        /**
         * txnTime is a long and txnDate a String; each is stored exactly as set, with no
         * conversion between them.
         */
        private long txnTime;
        private String txnDate;

        public int getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(int batchNo) {
            this.batchNo = batchNo;
        }

        public long getTxnTime() {
            return txnTime;
        }

        public void setTxnTime(long txnTime) {
            this.txnTime = txnTime;
        }

        public String getTxnDate() {
            return txnDate;
        }

        public void setTxnDate(String txnDate) {
            this.txnDate = txnDate;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        @Nullable
        public String getAcquirerName() {
            return acquirerName;
        }

        public void setAcquirerName(@Nullable String acquirerName) {
            this.acquirerName = acquirerName;
        }

        @NotNull
        @Override
        public String toString() {
            return "Result{" +
                    "isSuccess=" + isSuccess +
                    ", acquirerName='" + acquirerName + '\'' +
                    ", batchNo=" + batchNo +
                    ", txnTime=" + txnTime +
                    ", txnDate='" + txnDate + '\'' +
                    '}';
        }
    }
}
