/*
 * Tests the payment rules of ServerRequest over a ServerChannel wired to a fake device. A second
 * payment sent while one is pending is refused with -3, and a non-zero device code reaches the
 * callback. A body that cannot be parsed gives -7, and cancel acts only on a payment that is in
 * flight. Each test sends through the channel and takes what the device received with dev.next().
 * It answers with dev.answer and reads each outcome as a string from a recorder.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** TransReqProcessor and TypedResponseCallback, driven through ServerRequest as the service uses them. */
class PaymentRulesTest {
    private final Fakes.Device dev = new Fakes.Device();
    private final ServerChannel client = new ServerChannel(Fakes.APP, dev);

    /**
     * The third test checks that a request built this way is sent as a Payment message.
     */
    private ServerRequest<String> payment(Fakes.Rec rec) {
        ServerRequest<String> r = client.createRequest("Sale", "{\"amount\":100}", String.class, rec);
        r.setPaymentRequestPkgName("com.pay");
        return r;
    }

    /**
     * Cancel runs on its own thread because it first sends a Query_Running, and this thread has to
     * answer it. The answer always says running, so what cancel does next depends only on the
     * request's own state.
     */
    private void cancelInBackground(ServerRequest<String> request, Fakes.Rec rec) throws InterruptedException {
        new Thread(() -> request.cancel(rec)).start();
        TransferMsg.Request query = dev.next();
        assertEquals("com.pax.nebula.message.Query_Running", query.getType());
        dev.answer(query, 0, "{\"isRunning\":true}");
    }

    @Test
    void secondPaymentWhilePendingIsMinus3AndANonZeroCodeIsPassedOn() throws Exception {
        Fakes.Rec first = new Fakes.Rec();
        Fakes.Rec second = new Fakes.Rec();
        payment(first).send();
        TransferMsg.Request sent = dev.next();
        payment(second).send();
        assertEquals("err -3 Previous request not finish", second.take());
        // The refusal came before the first payment was answered; only now does the first one end,
        // carrying the device's -2.
        dev.answer(sent, -2, null);
        assertEquals("err -2 e-2", first.take());
    }

    @Test
    void unreadableBodyIsMinus7() throws Exception {
        Fakes.Rec rec = new Fakes.Rec();
        payment(rec).send();
        // A success code of 0 with a body that is not JSON still fails, here with -7.
        dev.answer(dev.next(), 0, "not json");
        assertEquals("err -7 Cannot parse response", rec.take());
    }

    @Test
    void cancelNeedsAPendingPaymentAndACancelledPaymentEndsWithMinus14() throws Exception {
        Fakes.Rec paid = new Fakes.Rec();
        Fakes.Rec cancel = new Fakes.Rec();
        ServerRequest<String> request = payment(paid);
        // The request has not been sent yet, so cancel is refused with -4 even though the device
        // reports running.
        cancelInBackground(request, cancel);
        assertEquals("err -4 Payment request not running", cancel.take());

        request.send();
        assertEquals("com.pax.nebula.message.Payment", dev.next().getType());
        // After send, the same cancel goes on to a Cancel message; once that is confirmed, the
        // payment's own callback ends with -14.
        cancelInBackground(request, cancel);
        TransferMsg.Request cancelReq = dev.next();
        assertEquals("com.pax.nebula.message.Cancel", cancelReq.getType());
        dev.answer(cancelReq, 0, "{\"isCanceled\":true}");
        assertEquals("cancel true", cancel.take());
        assertEquals("err -14 Payment request canceled", paid.take());
    }
}
