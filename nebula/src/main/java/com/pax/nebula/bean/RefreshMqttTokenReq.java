/*
 * Plain bean pairing an eid with a refresh token, each stored and returned unchanged by its setter
 * and getter.
 */
package com.pax.nebula.bean;

public class RefreshMqttTokenReq {

    private String eid;
    private String refreshToken;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
