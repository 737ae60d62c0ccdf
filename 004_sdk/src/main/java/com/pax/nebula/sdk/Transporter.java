package com.pax.nebula.sdk;

interface Transporter {

    /**
     * Implementations take their settings from the builder passed here.
     */
    void setBuilder(t_00O0000oO.t_0000O000000o builder);

    void init();

    byte[] extraRawData();

    void sendCommand(Object command);

    void sendPackedData(Object data);

    void sendPackedData(Object data, String responseId);
}
