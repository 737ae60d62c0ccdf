/*
 * Bean that Jackson fills from a "chooseApp" body, holding a type string and a list of app
 * entries; toString renders it back to JSON.
 */
package com.pax.nebula.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pax.nebula.sdk.QueryAppData;

import java.util.List;

public class ChooseAppRequest {

    private String type;
 
    private List<QueryAppData> value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<QueryAppData> getValue() {
        return value;
    }

    public void setValue(List<QueryAppData> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        ObjectMapper objMapper = new ObjectMapper();
        try {
            // Serialization reads the public getters; on failure the exception message is returned
            // in place of JSON, so this checked error never escapes.
            return objMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }
}
