/*
 * Runs the serial jobs over a pair of linked pseudo-terminals. Before all tests the cable process
 * is started and the TerminalStandIn is attached to end B, and each test connects the service to
 * end A through the HTTP endpoints. The tests share the cable and the terminal, and the line-cut
 * test destroys the cable and plugs a new one into the same paths, so stop() ends the cable that
 * is current at that point.
 */
package com.pax.nebula;

import static com.pax.nebula.ServiceCalls.PKG;
import static com.pax.nebula.ServiceCalls.assertResult;
import static com.pax.nebula.ServiceCalls.await;
import static com.pax.nebula.ServiceCalls.call;
import static com.pax.nebula.ServiceCalls.count;
import static com.pax.nebula.ServiceCalls.trans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.nebula.launcher.MainApplication;
import com.pax.nebula.stub.terminal.TerminalStandIn;
import com.pax.nebula.util.FileUtils;
import com.pax.nebula.util.SerialUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The serial jobs: a socat pair of pseudo-terminals is the cable, the service opens end A and the
 * terminal stand-in serves end B.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class SerialJobsTest {

    private static Path endA;
    private static Path endB;
    private static Process cable;
    private static TerminalStandIn terminal;

    @BeforeAll
    static void start() throws Exception {
        // The temporary directory gives fresh link paths on each run, and the cable process
        // creates the links, not this method.
        Path dir = Files.createTempDirectory("serial");
        endA = dir.resolve("A");
        endB = dir.resolve("B");
        cable = plugCable();
        terminal = TerminalStandIn.start("--port", "0", "--serial", endB.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        terminal.stop();
        cable.destroy();
        cable.waitFor();
    }

    private static Process plugCable() throws Exception {
        // raw with echo=0 passes bytes through unchanged and does not echo them to the sender, and
        // inheritIO sends the process's output to the test's output.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + endA, "pty,raw,echo=0,link=" + endB)
                .inheritIO().start();
        // Both link names exist only once the pair is usable, so the links are waited for before
        // anything opens them.
        await(() -> Files.exists(endA) && Files.exists(endB), 10);
        return socat;
    }

    @Test
    void eachSerialEndpointConnectsAndSaleRuns() {
        // All four serial endpoints accept the same path, each followed by an isConnected check,
        // and the sale runs over the last connection.
        for (String endpoint : new String[]{"connectDeviceBySerialPort", "connectDeviceByBaseSerialPort",
            "connectDeviceByBt", "connectDeviceByUsb"}) {
            assertResult(200, "connect success", call("POST", endpoint + "?comPort=" + endA, null));
            assertResult(200, "connected", call("GET", "isConnected", null));
        }
        assertEquals("100", trans("com.pax.payment.Sale", "{\"amount\":100}", PKG).get("amount").getAsString());
        // comMode 0 and comPort in the saved file show that the last serial connect was stored.
        JsonObject saved = JsonParser.parseString(FileUtils.read(FileUtils.getProOrJarPath())).getAsJsonObject();
        assertEquals(0, saved.get("comMode").getAsInt());
        assertEquals(endA.toString(), saved.get("comPort").getAsString());
    }

    @Test
    void portIsSearchedWhenBlankAndRefusedWhenTooShort() {
        // A blank comPort leads to a port search, which here finds nothing and gives -114, while
        // "COM" alone is refused with -112.
        assertResult(-114, SerialUtil.MSG_PORT_DETECT_NOTF, call("POST", "connectDeviceByUsb?comPort=", null));
        assertResult(-112, "COM config error", call("POST", "connectDeviceBySerialPort?comPort=COM", null));
    }

    @Test
    void cutLineDuringSaleIsReconnectedAndItsResultRecovered(CapturedOutput output) throws Exception {
        assertResult(200, "connect success", call("POST", "connectDeviceBySerialPort?comPort=" + endA, null));
        // The 3 s delay keeps the sale pending when the line is cut.
        terminal.setDelay(3000);
        try {
            int held = count(output, "[terminal] payment ");
            CompletableFuture<JsonObject> sale = CompletableFuture.supplyAsync(() -> call("POST", "createRequest",
                    "{\"CATEGORY\":\"com.pax.payment.Sale\",\"parm\":{\"amount\":555},\"packageName\":\"" + PKG + "\"}"));
            await(() -> count(output, "[terminal] payment ") > held, 10);
            // Killing the cable removes both ends in the middle of the sale, and the service logs
            // its reconnect attempt.
            cable.destroy();
            cable.waitFor();
            await(() -> output.getOut().contains("USBConHandler-------->reconnect"), 10);
            String reconnecting = "The connection was disconnected during the transaction and is being attempted to reconnect.";
            // While the service reconnects, both a cancel and a new request get -118, even an
            // empty body, so this check comes before any parsing.
            assertResult(-118, reconnecting, call("GET", "cancelTrans", null));
            assertResult(-118, reconnecting, call("POST", "createRequest", "{}"));
            // The new cable has the same paths, and the first sale call, which is still open, must
            // then finish within 60 s with the terminal's result.
            cable = plugCable();

            JsonObject answer = sale.get(60, TimeUnit.SECONDS);
            assertResult(200, "createRequest success", answer);
            JsonObject result = JsonParser.parseString(answer.get("response").getAsString()).getAsJsonObject();
            assertEquals("555", result.get("amount").getAsString());
            assertTrue(result.get("isSuccess").getAsBoolean());
        } finally {
            terminal.setDelay(0);
        }
    }
}
