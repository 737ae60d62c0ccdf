/*
 * Tests how ServerChannel matches device responses to waiting requests over a fake device.
 * Query_Running requests go out one at a time, and each is released only by a response with its
 * own id. Query_App requests that pile up are replaced by the newest, and its answer completes the
 * whole batch. Responses from another app id are dropped, while normal messages reach the
 * listeners. A stop or a device error reaches a launch that is still waiting for its answer.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Matching responses to requests by id (Query_Running queue, Query_App latest), the response interceptors, and disconnects and errors reaching waiting requests. */
class ResponseRoutingTest {
    private final Fakes.Device dev = new Fakes.Device();
    private final ServerChannel client = new ServerChannel(Fakes.APP, dev);

    /**
     * Builds a Query_App response body with a single app whose name and package are both pkg.
     */
    private static String apps(String pkg) {
        return "{\"appDataList\":[{\"name\":\"" + pkg + "\",\"packageName\":\"" + pkg + "\"}]}";
    }

    @Test
    void runningQueriesGoOneAtATimeAndOnlyTheirOwnIdReleasesThem() throws Exception {
        Fakes.Rec a = new Fakes.Rec();
        Fakes.Rec b = new Fakes.Rec();
        client.isRunning("com.a", a);
        client.isRunning("com.b", b);
        TransferMsg.Request first = dev.next();
        // The second query is held back, so the device has received only the first.
        assertTrue(dev.sent.isEmpty(), "the second query waits for the first answer");
        // This has the same type but a different id, so it is ignored; the next line's answer to
        // the real id is what releases query a.
        dev.answer(Fakes.APP, first.getType(), "other-id", 0, "{\"isRunning\":false}");
        dev.answer(first, 0, "{\"isRunning\":true}");
        assertEquals("running true", a.take());
        // Only once a is answered does b's query go out, carrying its own package.
        TransferMsg.Request second = dev.next();
        assertTrue(second.getJsonData().contains("com.b"));
        dev.answer(second, 0, "{\"isRunning\":true}");
        assertEquals("running true", b.take());
    }

    @Test
    void appQueriesSendOnlyTheNewestAndItsIdAnswersTheWholeBatch() throws Exception {
        Fakes.Rec a = new Fakes.Rec();
        Fakes.Rec b = new Fakes.Rec();
        Fakes.Rec c = new Fakes.Rec();
        client.queryApp("A", a);
        client.queryApp("B", b);
        client.queryApp("C", c);
        TransferMsg.Request first = dev.next();
        // A, B and C are all queued, but only A's request has been sent.
        assertTrue(dev.sent.isEmpty(), "later queries wait while one is out");
        // The wrong id leaves A pending; the "x" list never reaches any recorder.
        dev.answer(Fakes.APP, first.getType(), "other-id", 0, apps("x"));
        dev.answer(first, 0, apps("a"));
        assertEquals("apps a", a.take());
        // The next request sent carries C, the newest, and B is never sent on its own.
        TransferMsg.Request newest = dev.next();
        assertTrue(newest.getJsonData().contains("\"C\""));
        dev.answer(newest, 0, apps("c"));
        // The answer to C's id completes B as well, with the same list.
        assertEquals("apps c", b.take());
        assertEquals("apps c", c.take());
    }

    @Test
    void anotherAppsResponseIsDroppedAndANormalMessageGoesToTheListeners() {
        Fakes.Rec rec = new Fakes.Rec();
        client.addMessageListener(rec);
        String type = "com.pax.nebula.message.Normal";
        // This comes from app-2 rather than the channel's own app, so it is dropped before the
        // listeners see it.
        dev.answer("app-2", type, "1", 0, "{\"packageName\":\"com.pay\",\"message\":\"not mine\"}");
        dev.answer(Fakes.APP, type, "2", 0, "{\"packageName\":\"com.pay\",\"message\":\"echo: hi\"}");
        // The chain runs on the device's thread up to the message listeners, so both are already handled.
        assertEquals("msg com.pay echo: hi", rec.events.poll());
        assertNull(rec.events.poll());
    }

    @Test
    void aLaunchWaitingForItsAnswerLearnsOfTheDisconnectAndOfAnError() throws Exception {
        Fakes.Rec rec = new Fakes.Rec();
        client.launchApp("com.pay", "Main", rec);
        dev.next();
        // Stopping the channel fails the pending launch with -11.
        client.stop();
        assertEquals("err -11 Device disconnect", rec.take());
        client.launchApp("com.pay", "Main", rec);
        dev.next();
        // An error raised by the device listener is passed to the waiting launch with its code and
        // message unchanged.
        dev.listener.onError(-7, "broken");
        assertEquals("err -7 broken", rec.take());
    }
}
