/*
 * Plain mutable fields, each with a getter and a setter that check nothing, that put a terminal's
 * connection settings, its MQTT login, the cloud's tokens and the cloud's error fields in one
 * object. A JSON key that is absent leaves comMode and port at 0 and the String fields at null,
 * because Gson keeps the defaults of fields it finds no value for.
 */
package com.pax.nebula.bean;

/**
 * The saved connection parameters (param.txt) and the cloud's answers, bound by Gson. comMode is 0 for serial, 1 for cloud MQTT
 * and 2 for WiFi; an errorCode of "" means success.
 */
public class ParamBean {
    /**
     * An absent comMode key gives 0, so a parameter set without it reads as the serial mode.
     */
    private int comMode;
    /**
     * The serial test expects the path it passed to connectDeviceBySerialPort saved here
     * unchanged.
     */
    private String comPort;
    /**
     * In cloud mode the cloud test expects a full broker URI, with its tcp scheme and port, not a
     * bare host name.
     */
    private String host;
    /**
     * An int, so a missing key gives 0, never null.
     */
    private int port;
    /**
     * clientId, username and password are the broker login, and the cloud test expects them saved
     * exactly as the cloud issued them.
     */
    private String clientId;
    private String username;
    private String password;
    private String appId;
    private String sn;
    private String eid;
    private String accessToken;
    private String refreshToken;
    /**
     * Kept as text, so the cloud's value is stored without being parsed as a number.
     */
    private String expiresIn;
    /**
     * A missing key leaves null here, which is not the empty string that means success.
     */
    private String errorCode;
    private String errorMessage;

    public int getComMode() {
        return comMode;
    }

    public void setComMode(int comMode) {
        this.comMode = comMode;
    }

    public String getComPort() {
        return comPort;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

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

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
