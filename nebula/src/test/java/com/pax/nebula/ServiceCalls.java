/*
 * Static helpers for the job tests. They send HTTP calls to the running service and parse each
 * answer as a JSON object, and they poll conditions and count log text to follow asynchronous
 * effects. The only state they share is one HttpClient.
 */
package com.pax.nebula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.springframework.boot.test.system.CapturedOutput;

/**
 * Calls on the service at localhost:9090, as a till makes them, for the job tests.
 */
final class ServiceCalls {

    static final String PKG = "com.pax.demo.pay";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private ServiceCalls() {
    }

    /**
     * Runs one createRequest that must succeed and returns the terminal's result.
     */
    static JsonObject trans(String category, String parm, String pkg) {
        // When pkg is null, packageName is left out altogether, which makes the service ask for a
        // choice, and parm is inserted as raw JSON text.
        String body = "{\"CATEGORY\":\"" + category + "\",\"parm\":" + parm
                + (pkg == null ? "" : ",\"packageName\":\"" + pkg + "\"") + "}";
        JsonObject answer = call("POST", "createRequest", body);
        assertResult(200, "createRequest success", answer);
        // response holds the terminal's answer as a JSON string, so it is parsed a second time.
        return JsonParser.parseString(answer.get("response").getAsString()).getAsJsonObject();
    }

    static JsonObject call(String method, String path, String body) {
        try {
            // A timeout of 60 s per call leaves room for held-back terminal answers, and the
            // content type is sent even when there is no body.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:9090/" + path))
                    .timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body)).build();
            return JsonParser.parseString(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body())
                    .getAsJsonObject();
        } catch (Exception e) {
            // Wrapping every failure unchecked, including an answer that is not JSON, lets call
            // run inside lambdas such as supplyAsync.
            throw new IllegalStateException(e);
        }
    }

    static boolean connected() {
        return call("GET", "isConnected", null).get("resultCode").getAsInt() == 200;
    }

    static void assertResult(int code, String message, JsonObject answer) {
        // Code and message are compared as one string so a failure shows both, and the whole
        // answer is the assertion message.
        assertEquals(code + " " + message, answer.get("resultCode").getAsInt() + " "
                + answer.get("message").getAsString(), answer.toString());
    }

    static int count(CapturedOutput output, String text) {
        // Pattern.quote makes "[terminal]" literal, and the limit of -1 keeps trailing empty
        // parts, so "xAxA" split on "xA" gives 3 parts, which is 2 matches.
        return output.getOut().split(Pattern.quote(text), -1).length - 1;
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls every 50 ms, so 10 seconds allows up to 200 checks, and the last check after the
        // loop decides the result.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
