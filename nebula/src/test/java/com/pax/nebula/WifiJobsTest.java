/*
 * Runs the WiFi jobs against a TerminalStandIn that listens on a fixed port. Before each test the
 * service connects if needed and subscribes its own reply endpoint, so chooseApp prompts and
 * echoed messages appear in the captured output. No method order is set, so each test that stops
 * the shared terminal or delays it puts it back in a finally block.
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
import com.pax.nebula.launcher.MainApplication;
import com.pax.nebula.stub.terminal.TerminalStandIn;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The WiFi jobs: the service on 9090 drives the terminal stand-in on 127.0.0.1:30999.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class WifiJobsTest {

    /**
     * Static and reassigned when connectsOnlyWhileTerminalListens starts a new terminal.
     */
    private static TerminalStandIn terminal;

    @BeforeAll
    static void startTerminal() throws Exception {
        terminal = TerminalStandIn.start("--port", "30999");
    }

    @AfterAll
    static void stopTerminal() {
        terminal.stop();
    }

    @BeforeEach
    void connect() throws Exception {
        if (!connected()) {
            // Only the message is checked here, not the result code.
            assertEquals("connect success", call("POST", "connectDeviceByWifi?host=127.0.0.1", null)
                    .get("message").getAsString());
        }
        call("POST", "subscribe?replyURL=localhost:9090/reply", null);
    }

    @Test
    void connectsOnlyWhileTerminalListens() throws Exception {
        // A second connect while already connected still gets success.
        assertResult(200, "connect success", call("POST", "connectDeviceByWifi?host=127.0.0.1", null));
        assertResult(200, "connected", call("GET", "isConnected", null));
        terminal.stop();
        try {
            // Once the terminal stops, connecting fails with -111 and the service reports -2.
            assertResult(-111, "connect error", call("POST", "connectDeviceByWifi?host=127.0.0.1", null));
            assertResult(-2, "disconnected", call("GET", "isConnected", null));
        } finally {
            // A new terminal on the same port, which the next BeforeEach connects to because
            // isConnected answers -2.
            terminal = TerminalStandIn.start("--port", "30999");
        }
    }

    @Test
    void subscribeRefusesAReplyAddressOffTheCallersHost() {
        // A replyURL whose host is not the caller's host gets -9.
        assertResult(-9, "subscribe error", call("POST", "subscribe?replyURL=203.0.113.7:9092/reply", null));
    }

    @Test
    void saleWithoutPackageAsksReplyToChoose(CapturedOutput output) throws Exception {
        JsonObject sale = trans("com.pax.payment.Sale", "{\"amount\":100,\"currencyCode\":\"USD\"}", null);
        assertEquals("100", sale.get("amount").getAsString());
        assertEquals("USD", sale.get("currencyCode").getAsString());
        assertTrue(output.getOut().contains("choose app response <-- " + PKG));
        // Baseline of chooseApp prompts, which must not rise when packageName is given.
        int asked = count(output, "\"type\":\"chooseApp\"");
        trans("com.pax.payment.Sale", "{\"amount\":7}", "com.pax.other.pay");
        assertEquals(asked, count(output, "\"type\":\"chooseApp\""));
        assertTrue(output.getOut().contains("for com.pax.other.pay"));
    }

    @Test
    void eachCategoryAnswersWhatWasSent() throws Exception {
        // The sale's voucher is reused by Adjust, QueryStatus and Void.
        int voucher = trans("com.pax.payment.Sale", "{\"amount\":250,\"currencyCode\":\"EUR\"}", PKG)
                .get("voucherNo").getAsInt();
        // Each row holds a category suffix, its parm, the field to read and the expected text.
        // Rows run in array order, so QueryStatus still finds the sale's amount of 250 before
        // Void, and a negative amount of -5 comes back as "0" while trans still sees 200.
        String[][] cases = {
            {"PreAuth", "{\"amount\":300,\"currencyCode\":\"USD\"}", "amount", "300"},
            {"OfflineSale", "{\"amount\":400,\"currencyCode\":\"USD\"}", "amount", "400"},
            {"Refund", "{\"amount\":50,\"currencyCode\":\"GBP\"}", "currencyCode", "GBP"},
            {"Adjust", "{\"voucherNo\":" + voucher + ",\"tipAmount\":20}", "tipAmount", "20"},
            {"QueryStatus", "{\"voucherNo\":" + voucher + "}", "amount", "250"},
            {"Void", "{\"voucherNo\":" + voucher + "}", "voucherNo", String.valueOf(voucher)},
            {"ScanCode", "{\"amount\":120,\"scanMode\":\"SHOW_CODE\"}", "scanMode", "SHOW_CODE"},
            {"Sale", "{\"amount\":-5,\"currencyCode\":\"EUR\"}", "amount", "0"},
        };
        for (String[] c : cases) {
            assertEquals(c[3], trans("com.pax.payment." + c[0], c[1], PKG).get(c[2]).getAsString(), c[0]);
        }
        // The acquirer name that was sent comes back in the first entry of resultList.
        JsonObject settle = trans("com.pax.payment.Settlement",
                "{\"isAllAcquirer\":false,\"acquirerNameList\":[\"Acquirer One\"]}", PKG);
        assertEquals("Acquirer One", settle.getAsJsonArray("resultList").get(0).getAsJsonObject()
                .get("acquirerName").getAsString());
        // A createRequest body that is not JSON gets -116, which is not the -10 that syncBill
        // uses.
        assertResult(-116, "Invalid JSON", call("POST", "createRequest", "not json"));
    }

    @Test
    void cancelEndsHeldBackSale(CapturedOutput output) throws Exception {
        // The 10 s delay keeps the sale pending, and finally resets it.
        terminal.setDelay(10000);
        try {
            int held = count(output, "[terminal] payment ");
            CompletableFuture<JsonObject> sale = CompletableFuture.supplyAsync(() -> call("POST",
                    "createRequest", "{\"CATEGORY\":\"com.pax.payment.Sale\",\"parm\":{\"amount\":9},"
                            + "\"packageName\":\"" + PKG + "\"}"));
            // Waits until the terminal holds the payment, so the cancel has a pending request to
            // end.
            await(() -> count(output, "[terminal] payment ") > held, 10);
            assertResult(200, "cancel success", call("GET", "cancelTrans", null));
            assertResult(-14, "Payment request canceled", sale.get());
            // With nothing pending, a second cancel gets -113.
            assertResult(-113, "cancel error", call("GET", "cancelTrans", null));
        } finally {
            terminal.setDelay(0);
        }
    }

    @Test
    void messageEchoReachesReplyOnce(CapturedOutput output) throws Exception {
        String reply = "reply message <-- {\"type\":\"message\",\"value\":{\"packageName\":\"" + PKG
                + "\",\"message\":\"echo: ";
        // A sale for PKG runs first, and the echoed reply then carries PKG as its packageName.
        trans("com.pax.payment.Sale", "{\"amount\":5}", PKG);
        assertResult(200, "sendMessage success", call("POST", "sendMessage?message=hello", null));
        await(() -> count(output, reply + "hello\"}}") > 0, 10);
        assertTrue(output.getOut().contains("[terminal] message for " + PKG + ": hello"));
        // After receiveMessage, the echo of the next message must reach the reply exactly once.
        assertResult(200, "receive success", call("POST", "receiveMessage", null));
        call("POST", "sendMessage?message=again", null);
        await(() -> count(output, reply + "again\"}}") > 0, 10);
        // The 500 ms pause gives a duplicate echo time to show before the count is checked.
        Thread.sleep(500);
        assertEquals(1, count(output, reply + "again\"}}"));
    }

    @Test
    void syncBillPrintsItemsOnTerminal(CapturedOutput output) throws Exception {
        String bill = "{\"currencyCode\":\"USD\",\"list\":[{\"name\":\"aaa\",\"number\":111,\"amount\":111},"
                + "{\"name\":\"bbb\",\"number\":2,\"amount\":30}]}";
        assertResult(200, "syncBill success", call("POST", "syncBill", bill));
        assertTrue(output.getOut().contains("[terminal] bill item: bbb x 2 at 30 USD"));
        // 111 × 111 + 2 × 30 = 12321 + 60 = 12381.
        assertTrue(output.getOut().contains("[terminal] bill total: 12381 USD"));
        // A bill that is not JSON gets -10 with its own message.
        assertResult(-10, "Parameter format error", call("POST", "syncBill", "not json"));
    }
}
