/*
 * Data holder for one protocol message: a status code and text, a response flag, the SDK version,
 * app id, message id, a timestamp, and a data type with its string payload. A Message is built
 * from the nested Builder, whose setters chain and whose build copies every field into a new
 * instance. After construction only the data type and data can change, through their setters; the
 * other seven fields are final.
 */
package com.pax.nebula.sdk;

@DoNotProguard
class Message {

    private final int code;
    private final String msg;
    private final boolean isResp;
    private final int sdkVer;
    private final String appId;
    private final String id;
    private final long time;
    /**
     * Type and data are not final so they can be replaced after build, unlike the other fields.
     */
    private String type;
    private String data;

    /**
     * Copies the builder's current values, so later builder changes do not affect this message.
     */
    public Message(Builder builder) {
        code = builder.code;
        msg = builder.message;
        isResp = builder.response;
        sdkVer = builder.sdkVersion;
        appId = builder.appId;
        id = builder.id;
        time = builder.time;
        type = builder.dataType;
        data = builder.data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public boolean isResponse() {
        return isResp;
    }

    public int getSdkVersion() {
        return sdkVer;
    }

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDataType() {
        return type;
    }

    public void setDataType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Unset fields keep Java defaults: 0 for code, version and time, null for the strings, and
     * false for response.
     */
    static class Builder {
        private int code;
        private String message;
        private boolean response = false;
        private int sdkVersion;
        private String appId;
        private String id;
        private long time;
        private String dataType;
        private String data;

        public Builder() {
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setResponse(boolean response) {
            this.response = response;
            return this;
        }

        public Builder setSdkVersion(int sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        public Builder setDataType(String dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Each call creates a new Message from the current values, so one builder can produce
         * several messages.
         */
        public Message build() {
            return new Message(this);
        }
    }
}
