/*
 * Runs the cloud jobs against the live service on its fixed port. Before all tests it starts a
 * local MQTT broker process, a CloudStandIn and a TerminalStandIn that logs in to the broker with
 * the cloud's client credentials, and it drops any connection that is still open. The tests run in
 * name order, job1 to job4, and later jobs depend on state that earlier ones leave: job1 writes
 * param.txt, job3 restarts from that file and replaces the cloud, and job4 kills the broker and
 * restarts it. Before each test the service binds if it is disconnected and subscribes its own
 * reply endpoint, so chooseApp prompts and echoed messages appear in the captured output.
 */
package com.pax.nebula;

import static com.pax.nebula.ServiceCalls.PKG;
import static com.pax.nebula.ServiceCalls.assertResult;
import static com.pax.nebula.ServiceCalls.await;
import static com.pax.nebula.ServiceCalls.call;
import static com.pax.nebula.ServiceCalls.connected;
import static com.pax.nebula.ServiceCalls.count;
import static com.pax.nebula.ServiceCalls.trans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.nebula.controller.NebulaService;
import com.pax.nebula.impl.NebulaManager;
import com.pax.nebula.launcher.MainApplication;
import com.pax.nebula.stub.cloud.CloudStandIn;
import com.pax.nebula.stub.terminal.TerminalStandIn;
import com.pax.nebula.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The cloud jobs: the service binds through the cloud stand-in on 127.0.0.1:443 and reaches the
 * terminal stand-in through mosquitto on 127.0.0.1:1883.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.MethodName.class)
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CloudJobsTest {

    /**
     * Passed to every CloudStandIn.start, including the second start in job3.
     */
    private static final String[] CLOUD = {"--dir", "target/cloud-stub"};
    private static Process broker;
    private static CloudStandIn cloud;
    private static TerminalStandIn terminal;

    @Autowired
    private NebulaService service;

    @BeforeAll
    static void start() throws Exception {
        // startBroker returns only after the port accepts connections, which is before the
        // terminal is given the broker's URI.
        broker = startBroker();
        cloud = CloudStandIn.start(CLOUD);
        terminal = TerminalStandIn.start("--port", "0", "--mqtt", "tcp://127.0.0.1:1883", "--client-id",
                cloud.getClientId(), "--username", cloud.getUsername(), "--password", cloud.getPassword());
        // restart() shows that after disConnect isConnected answers -2, so the first connect()
        // sees the service disconnected and binds.
        NebulaManager.getInstance().disConnect();
    }

    @AfterAll
    static void stop() throws Exception {
        NebulaManager.getInstance().setExit(true);
        NebulaManager.getInstance().disConnect();
        // Removes the cloud-mode param.txt so that test classes which run later do not start from
        // it.
        Files.deleteIfExists(Paths.get(FileUtils.getProOrJarPath()));
        terminal.stop();
        cloud.stop();
        broker.destroy();
        // Waiting for the process to exit frees the broker port before any other test starts a
        // broker.
        broker.waitFor();
    }

    @BeforeEach
    void connect() {
        // After job3 the service is disconnected and cloud is a new instance, so job4 binds here
        // with the new code and eid.
        if (!connected()) {
            assertResult(200, "connect success", bind(cloud.getCode(), cloud.getEid()));
        }
        // The answer is not checked, and the reply endpoint is on the service itself, which logs
        // the callbacks it receives.
        call("POST", "subscribe?replyURL=localhost:9090/reply", null);
    }

    @Test
    void job1BindingSavesCloudModeParameters() throws Exception {
        // BeforeEach has already bound, so these failures run on top of a live connection: a wrong
        // code gives -11 with one message, a body without eid gives -11 with another, and a body
        // that is not JSON gives -116.
        assertResult(-11, "Invalid binding code or EID", bind("00000", cloud.getEid()));
        assertResult(-11, "binding error", call("POST", "connectDeviceByCloud", "{\"code\":\"" + cloud.getCode() + "\"}"));
        assertResult(-116, "Invalid JSON", call("POST", "connectDeviceByCloud", "not json"));
        JsonObject bound = bind(cloud.getCode(), cloud.getEid());
        assertResult(200, "connect success", bound);
        assertEquals(cloud.getSn(), bound.get("sn").getAsString());
        assertResult(200, "connected", call("GET", "isConnected", null));
        // The file holds hex of UTF-8 JSON, the same text ConvertUtils.hexString2Bytes reads, and
        // trim drops any trailing line break.
        String hex = Files.readString(Paths.get(FileUtils.getProOrJarPath())).trim();
        JsonObject param = JsonParser.parseString(new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // Each row pairs a key with its expected text, and getAsString turns the number comMode 1
        // into "1".
        String[][] expected = {{"comMode", "1"}, {"host", "tcp://127.0.0.1:1883"}, {"clientId", cloud.getClientId()},
            {"username", cloud.getUsername()}, {"password", cloud.getPassword()}, {"eid", cloud.getEid()},
            {"sn", cloud.getSn()}};
        for (String[] e : expected) {
            // The key is the assertion message, so a failure names the field that differed.
            assertEquals(e[1], param.get(e[0]).getAsString(), e[0]);
        }
    }

    @Test
    void job2TransactionsOverMqtt(CapturedOutput output) throws Exception {
        // With no packageName the service asks the reply endpoint to choose, and the log line
        // shows that PKG was chosen.
        JsonObject sale = trans("com.pax.payment.Sale", "{\"amount\":100,\"currencyCode\":\"USD\"}", null);
        assertEquals("100", sale.get("amount").getAsString());
        assertTrue(output.getOut().contains("choose app response <-- " + PKG));
        trans("com.pax.payment.Sale", "{\"amount\":7}", "com.pax.other.pay");
        assertTrue(output.getOut().contains("{\"amount\":7} for com.pax.other.pay"));
        // The Void reuses the sale's voucher, and the terminal answers with that same voucherNo.
        int voucher = sale.get("voucherNo").getAsInt();
        assertEquals(voucher, trans("com.pax.payment.Void", "{\"voucherNo\":" + voucher + "}", PKG)
                .get("voucherNo").getAsInt());

        // The 10 s delay keeps the sale pending while cancel arrives, and finally resets the delay
        // so later jobs are not held.
        terminal.setDelay(10000);
        try {
            // The count is taken before the request and the wait is for it to rise, so cancel is
            // sent only once the terminal holds the payment.
            int held = count(output, "[terminal] payment ");
            CompletableFuture<JsonObject> late = CompletableFuture.supplyAsync(() -> call("POST", "createRequest",
                    "{\"CATEGORY\":\"com.pax.payment.Sale\",\"parm\":{\"amount\":9},\"packageName\":\"" + PKG + "\"}"));
            await(() -> count(output, "[terminal] payment ") > held, 10);
            assertResult(200, "cancel success", call("GET", "cancelTrans", null));
            assertResult(-14, "Payment request canceled", late.get());
        } finally {
            terminal.setDelay(0);
        }

        // The echo returns asynchronously through the reply endpoint, so the test polls the log
        // for it.
        assertResult(200, "sendMessage success", call("POST", "sendMessage?message=hello", null));
        await(() -> output.getOut().contains("reply message <-- {\"type\":\"message\",\"value\":{\"packageName\":\""
                + PKG + "\",\"message\":\"echo: hello\"}}"), 10);
        // The expected total is 111 × 111 + 2 × 30 = 12321 + 60 = 12381.
        assertResult(200, "syncBill success", call("POST", "syncBill", "{\"currencyCode\":\"USD\",\"list\":["
                + "{\"name\":\"aaa\",\"number\":111,\"amount\":111},{\"name\":\"bbb\",\"number\":2,\"amount\":30}]}"));
        assertTrue(output.getOut().contains("[terminal] bill total: 12381 USD"));
    }

    @Test
    void job3RestartReconnectsOnlyWithValidRefreshToken(CapturedOutput output) throws Exception {
        // An unchanged login count after restart shows that the reconnect used the refresh token
        // and not a new login.
        int logins = count(output, "webservice-login ");
        restart();
        await(ServiceCalls::connected, 30);
        assertEquals(logins, count(output, "webservice-login "));
        assertTrue(output.getOut().contains("webservice-refresh-token {\"eid\":\"" + cloud.getEid()));

        cloud.stop();
        cloud = CloudStandIn.start(CLOUD); // a new cloud stand-in knows none of the old tokens
        // The baseline lets the await detect a new 401 from the new cloud instance, which refuses
        // the saved token.
        int refused = count(output, "-> 401 Token expired");
        restart();
        await(() -> count(output, "-> 401 Token expired") > refused, 30);
        // Gives the service a moment after the 401 before its state is read.
        Thread.sleep(1000);
        assertResult(-2, "disconnected", call("GET", "isConnected", null));
    }

    @Test
    void job4BrokerRestartReconnects(CapturedOutput output) throws Exception {
        // Baselines taken before the kill, so the awaits wait for new log lines and not for old
        // ones.
        int lost = count(output, "MqttManager Connection lost");
        int terminalUp = count(output, "[terminal] mqtt: connected");
        broker.destroy();
        broker.waitFor();
        await(() -> count(output, "MqttManager Connection lost") > lost, 10);
        assertResult(-2, "disconnected", call("GET", "isConnected", null));
        // No call reconnects the service, so the await shows that it reconnects by itself, and the
        // terminal must reconnect before the sale can pass.
        broker = startBroker();
        await(ServiceCalls::connected, 40);
        await(() -> count(output, "[terminal] mqtt: connected") > terminalUp, 30);
        assertEquals("5", trans("com.pax.payment.Sale", "{\"amount\":5}", PKG).get("amount").getAsString());
    }

    /**
     * What a start of the service does: a fresh NebulaManager.init() over the saved param.txt.
     */
    private void restart() {
        NebulaManager.getInstance().disConnect();
        // Confirms the disconnect first, so init() starts from a disconnected service and the
        // saved file.
        assertResult(-2, "disconnected", call("GET", "isConnected", null));
        service.init();
    }

    private static Process startBroker() throws Exception {
        // The broker's output and errors both go to a log file so they stay out of the captured
        // output.
        Process process = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "1883").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/mosquitto.log"))).start();
        // Polls for up to 10 s until a TCP connect succeeds, and the probe socket is closed at
        // once.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", 1883)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10);
        return process;
    }

    private static JsonObject bind(String code, String eid) {
        return call("POST", "connectDeviceByCloud", "{\"code\":\"" + code + "\",\"eid\":\"" + eid + "\"}");
    }
}
