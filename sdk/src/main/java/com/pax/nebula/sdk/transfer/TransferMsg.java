/*
 * Holds the two message types a TransferDevice exchanges, each a plain bean with a readable
 * toString. A Request stamps itself at construction with the SDK version constant and a fresh
 * random id. A Response has no defaults and is filled field by field, as ResponseDispatcher does
 * from a parsed Message and Fakes.Device.answer does by echoing a request's appId, type and id.
 * The id ties a response to the request it answers.
 */
package com.pax.nebula.sdk.transfer;

import com.pax.nebula.sdk.NebulaConst;

import java.util.UUID;

/**
 * The request and response that a TransferDevice carries. Over MQTT both travel as their JSON, so
 * the field names are the wire names.
 */
public class TransferMsg {

    /**
     * Carries type and jsonData as the payload, plus the terminal identifiers eid and sn, which
     * nothing here fills.
     */
    public static class Request {
        private int sdkVersion = NebulaConst.VERSION;
        private String appId;
        /**
         * Every request gets its own id; the processors match a response to its request by it.
         */
        private String id = UUID.randomUUID().toString();
        /**
         * Stays 0 unless a caller sets it; construction does not record the time.
         */
        private long time;
        private String type;
        private String jsonData;
        private String eid;
        private String sn;

        public int getSdkVersion() {
            return sdkVersion;
        }

        public void setSdkVersion(int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getId() {
            return id;
        }

        /**
         * Replacing the id changes which response will match this request, so a reply must carry
         * the new value.
         */
        public void setId(String id) {
            this.id = id;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getJsonData() {
            return jsonData;
        }

        public void setJsonData(String jsonData) {
            this.jsonData = jsonData;
        }

        public String getEid() {
            return eid;
        }

        public void setEid(String eid) {
            this.eid = eid;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        /**
         * Prints jsonData in full, so large payloads appear whole in logs.
         */
        @Override
        public String toString() {
            return "Request{" +
                    "sdkVersion=" + sdkVersion +
                    ", appId='" + appId + '\'' +
                    ", id='" + id + '\'' +
                    ", time=" + time +
                    ", type='" + type + '\'' +
                    ", jsonData='" + jsonData + '\'' +
                    ", eid='" + eid + '\'' +
                    ", sn='" + sn + '\'' +
                    '}';
        }
    }

    /**
     * All fields start at Java defaults: null strings and 0 numbers.
     */
    public static class Response {
        /**
         * Not defaulted to NebulaConst.VERSION as in Request; it holds whatever the sender
         * reported.
         */
        private int sdkVersion;
        private String appId;
        private String id;
        private long time;
        private String type;
        private String jsonData;
        /**
         * 0 is success.
         */
        private int retCode;
        private String errMsg;

        public int getSdkVersion() {
            return sdkVersion;
        }

        public void setSdkVersion(int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getJsonData() {
            return jsonData;
        }

        public void setJsonData(String jsonData) {
            this.jsonData = jsonData;
        }

        public int getRetCode() {
            return retCode;
        }

        /**
         * Since 0 means success, a Response whose code is never set reads as successful.
         */
        public void setRetCode(int retCode) {
            this.retCode = retCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        /**
         * Unlike Request's toString, this prints retCode and errMsg instead of eid and sn.
         */
        @Override
        public String toString() {
            return "Response{" +
                    "sdkVersion=" + sdkVersion +
                    ", appId='" + appId + '\'' +
                    ", id='" + id + '\'' +
                    ", time=" + time +
                    ", type='" + type + '\'' +
                    ", jsonData='" + jsonData + '\'' +
                    ", retCode=" + retCode +
                    ", errMsg='" + errMsg + '\'' +
                    '}';
        }
    }
}
