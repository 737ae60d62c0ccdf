package com.pax.nebula.bean;

/**
 * Body of connectDeviceByCloud: the binding code and eid, and an optional app id.
 */
public class BindingBean {
    private String code;
    private String eid;
    private String appId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
