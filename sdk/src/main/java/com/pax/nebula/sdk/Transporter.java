/*
 * Contract for sending commands and packed data, optionally tagged with a response id, and for
 * extracting raw received data.
 */
package com.pax.nebula.sdk;

interface Transporter {

    void setBuilder(AdapterServer.Builder builder);

    void init();

    byte[] extractRawData();

    void sendCommand(Object command);

    void sendPackedData(Object data);

    void sendPackedData(Object data, String responseId);
}
