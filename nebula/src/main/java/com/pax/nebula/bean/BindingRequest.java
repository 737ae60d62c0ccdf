package com.pax.nebula.bean;

/**
 * Posted as JSON to the cloud login: the binding code, the eid and an optional app id.
 */
public class BindingRequest {
    private String code;
    private String eid;
    private String appId;

    public BindingRequest(String code, String eid) {
        this.code = code;
        this.eid = eid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
