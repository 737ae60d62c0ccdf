/*
 * Holds an endpoint's reply in four mutable properties and renders the whole object as JSON text
 * through Jackson in toString.
 */
package com.pax.nebula.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What every endpoint answers: a result code, its message, the terminal's answer as text and the terminal's sn.
 */
public class GenericResponse {
    private int resultCode;
    private String message;
    private String response;
    private String sn;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        ObjectMapper objMapper = new ObjectMapper();
        try {
            // Jackson finds the properties through the public getters, so a new field appears in
            // this JSON only once it has a getter.
            return objMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // On failure the returned text is the exception's message rather than JSON.
            return e.getMessage();
        }
    }
}
