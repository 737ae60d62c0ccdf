/*
 * Plain bean carrying an eid and an access token, each stored and returned unchanged by its setter
 * and getter.
 */
package com.pax.nebula.bean;

public class GetMqttParamRequest {
    private String eid;
    private String accessToken;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
