/*
 * Supplies the abstract parents for the request types and for SettleParam.Response in this
 * package; each starts with sdkVersion set from ParamConst.version, so a newly built object
 * reports that constant until it is changed.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the base classes of requests and responses
 */
final class Base {

    private Base() {
    }

    abstract static class BaseRequest {
        protected int sdkVersion = ParamConst.version;

        public int getSdkVersion() {
            return sdkVersion;
        }

        /**
         * Package-private, so only code in this package can overwrite the version a request
         * reports.
         */
        void setSdkVersion(int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        @NotNull
        @Override
        public String toString() {
            return "Request{" +
                    "sdkVersion=" + sdkVersion +
                    '}';
        }
    }

    abstract static class BaseResponse {
        protected int sdkVersion = ParamConst.version;

        public int getSdkVersion() {
            return sdkVersion;
        }

        /**
         * Same package-only access as the request setter.
         */
        void setSdkVersion(int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        @NotNull
        @Override
        public String toString() {
            return "Response{" +
                    "sdkVersion=" + sdkVersion +
                    '}';
        }
    }
}
