/*
 * Part of the terminal stand-in, for development and tests only: not a device. It takes the
 * service's requests from an MQTT broker, as a terminal reached through the cloud would, and
 * publishes the answers there.
 */
package com.pax.nebula.stub.terminal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT transport: requests on /ecr-req/USERNAME/CLIENTID, answers on /ecr-res/USERNAME/CLIENTID.
 * Connects until the broker is there, and reconnects when it goes away.
 */
final class MqttLink implements Closeable, Terminal.Reply {
    private final MqttClient client;
    private final MqttConnectOptions options = new MqttConnectOptions();
    private final String requests;
    private final String answers;
    private final Terminal terminal;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "terminal-mqtt");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean open = true;

    MqttLink(String uri, String clientId, String username, String password, Terminal terminal)
            throws MqttException {
        this.terminal = terminal;
        this.requests = "/ecr-req/" + username + "/" + clientId;
        this.answers = "/ecr-res/" + username + "/" + clientId;
        // Its own client id, so that the broker keeps the service's session too.
        client = new MqttClient(uri, "terminal-" + clientId, new MemoryPersistence());
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setUserName(username);
        options.setPassword(password == null ? new char[0] : password.toCharArray());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                worker.submit(MqttLink.this::subscribe);
            }

            @Override
            public void connectionLost(Throwable cause) {
                Terminal.log("mqtt: connection lost, " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                worker.submit(() -> onRequest(payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        TerminalStandIn.daemon("terminal-mqtt-connect", this::connect);
    }

    private void connect() {
        while (open && !client.isConnected()) {
            try {
                client.connect(options);
            } catch (MqttException e) {
                Terminal.log("mqtt: connect failed, " + e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void subscribe() {
        try {
            client.subscribe(requests, 1);
            Terminal.log("mqtt: connected, listening on " + requests);
        } catch (MqttException e) {
            Terminal.log("mqtt: subscribe failed, " + e.getMessage());
        }
    }

    private void onRequest(String payload) {
        JsonObject request;
        try {
            request = JsonParser.parseString(payload).getAsJsonObject();
        } catch (RuntimeException e) {
            Terminal.log("mqtt: unreadable request " + payload);
            return;
        }
        terminal.handle(Terminal.str(request, "type"), Terminal.str(request, "appId"),
                Terminal.str(request, "id"), Terminal.str(request, "jsonData"), this);
    }

    /**
     * Publishes an answer as the SDK's transfer response JSON.
     */
    @Override
    public void send(Terminal.Answer answer) {
        JsonObject response = new JsonObject();
        // The SDK version sent back is fixed at 5 for every answer; nothing in the request changes
        // it.
        response.addProperty("sdkVersion", 5);
        response.addProperty("appId", answer.appId);
        response.addProperty("id", answer.id);
        response.addProperty("time", System.currentTimeMillis());
        response.addProperty("type", answer.type);
        response.addProperty("jsonData", answer.data);
        response.addProperty("retCode", answer.code);
        response.addProperty("errMsg", answer.msg);
        try {
            byte[] payload = Terminal.GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
            client.publish(answers, payload, 1, false);
        } catch (MqttException e) {
            Terminal.log("mqtt: answer to " + answer.id + " lost, " + e.getMessage());
        }
    }

    @Override
    public void close() {
        open = false;
        worker.shutdownNow();
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close(true);
        } catch (MqttException e) {
            Terminal.log("mqtt: close failed, " + e.getMessage());
        }
    }
}
