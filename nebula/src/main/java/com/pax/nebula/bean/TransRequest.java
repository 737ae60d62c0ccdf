package com.pax.nebula.bean;

import com.google.gson.JsonObject;

/**
 * Body of createRequest. parm is kept as a JSON object, so every category's parameters pass to the
 * terminal unchanged.
 */
public class TransRequest {
    private String CATEGORY;
    private JsonObject parm;
    private String packageName;
    private String sn;

    public String getCATEGORY() {
        return CATEGORY;
    }

    public JsonObject getParm() {
        return parm;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSn() {
        return sn;
    }
}
