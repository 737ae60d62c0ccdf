/*
 * Posts JSON messages to a configurable HTTP endpoint and returns the reply body synchronously. A
 * lazily created singleton owns one WebClient and a mutable base URL, and setBaseUrl changes the
 * target for all later calls through the shared instance. Each sendRequest builds a typed request
 * object, uses its toString output as the JSON body, then blocks until the response arrives.
 */
package com.pax.nebula.impl;

import com.pax.nebula.bean.ChooseAppRequest;
import com.pax.nebula.bean.MessageRequest;
import com.pax.nebula.sdk.QueryAppData;
import com.pax.nebula.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class HttpClient {

    public static final String HTTP_PROTO_HEAD_STR = "http://";
    private final WebClient webClient;

    /**
     * Default target, used until setBaseUrl receives a non-blank value and restored whenever it
     * receives null or blank input.
     */
    private String baseUrl = "http://localhost:9092/reply";

    private static HttpClient client;

    private HttpClient() {
        webClient = WebClient.create();

    }

    public void setBaseUrl(String baseUrl ) {
        LogUtil.d("base url -->" + baseUrl);
          if ( baseUrl == null || baseUrl.trim().isEmpty() ) {
              this.baseUrl = "http://localhost:9092/reply";
          } else {
              if ( !baseUrl.startsWith("http") ) {
                  this.baseUrl = HTTP_PROTO_HEAD_STR+baseUrl;
              } else {
                  this.baseUrl = baseUrl;
              }
          }
    }

    public static HttpClient getInstance() {
        // Created on the first call and reused afterwards, so every caller shares the same base
        // URL.
        if (client == null) {
            client = new HttpClient();
        }
        return client;
    }

    public String sendRequest(List<QueryAppData> appDataList) {
        LogUtil.d("sendRequest --> " + appDataList.toString());
        String data = generateRequest(appDataList);
        LogUtil.d("sendRequest --> " + data);
        Mono<String> body = webClient.post()
                .uri(this.baseUrl)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(data)
                .retrieve()
                .bodyToMono(String.class);
        // block() waits for the whole body, so the calling thread stalls until the server replies.
        // A non-2xx status surfaces as an exception here instead of returned text.
        String block = body.block();
        LogUtil.d("choose app response <-- " + block);
        return block;
    }

    public String sendRequest(String packageName,String message) {
        LogUtil.d("sendRequest --> " + packageName+"--"+message);
        String data = generateRequest(packageName,message);
        Mono<String> body = webClient.post()
                .uri(this.baseUrl)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(data)
                .retrieve()
                .bodyToMono(String.class);
        String block = body.block();
        LogUtil.d("message response <-- "+ block);
        return block;
    }

    private String generateRequest(List<QueryAppData> appDataList) {
        ChooseAppRequest request = new ChooseAppRequest();
        // The "chooseApp" type field separates this payload from the "message" requests built by
        // the other overload. The JSON text comes entirely from ChooseAppRequest.toString.
        request.setType("chooseApp");
        request.setValue(appDataList);
        return request.toString();
    }

    public String generateRequest(String packageName,String message) {
        MessageRequest request = new MessageRequest();
        request.setType("message");
        request.setValue(new MessageRequest.Message(packageName,message));
        return request.toString();
    }

    public void test() {
        List<QueryAppData> list = new ArrayList<>();
        try {

            // Builds three sample entries by reflection, writing the name and packageName fields
            // directly, then posts them to the current base URL.
            Class<?> aClass = Class.forName("com.pax.nebula.sdk.QueryAppData");
            for (int i = 0; i < 3; i++) {
                Object o = aClass.newInstance();
                Field name = aClass.getDeclaredField("name");
                name.setAccessible(true);
                Field packageName = aClass.getDeclaredField("packageName");
                packageName.setAccessible(true);
                name.set(o, "namesllfjsldf " + i);
                packageName.set(o, "com.pax.xxx " + i);
                list.add((QueryAppData) o);
            }

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }

        HttpClient.getInstance().sendRequest(list);
    }


}
