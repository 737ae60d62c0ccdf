/*
 * Bean bound from any reply body whose type is not "chooseApp": a type string and a nested message
 * holding a package name and text. Both levels render themselves as JSON in toString, returning
 * the error text instead if serialization fails.
 */
package com.pax.nebula.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class MessageRequest {

    private String type;
  
    private Message value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Message getValue() {
        return value;
    }

    public void setValue(Message value) {
        this.value = value;
    }

    public static class Message {
        private  String packageName;

        private String message;

        /**
         * The no-argument constructor lets Jackson create an instance and then call the setters
         * when it binds a "value" object.
         */
        public Message() {
        }

        public Message(String packageName,String message) {
            this.packageName = packageName;
            this.message = message;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            ObjectMapper objMapper = new ObjectMapper();
            try {
                return objMapper.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                return e.getMessage();
            }
        }
    }

    @Override
    public String toString() {
        ObjectMapper objMapper = new ObjectMapper();
        try {
            // Serializing the outer object also serializes the nested message through its getters,
            // giving JSON with "type" and "value" keys; a null value is written as null.
            return objMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }
}
