/*
 * Feeds DelimiterPreHandler.extractRawData prepared byte chunks through FakeChannel, then checks
 * the payload it returns and any frame it writes back. Frames are built by hand with frame() and
 * arrive whole, split across reads, after junk bytes, or with a broken LRC. The last test also
 * uses the shared PacketQueue singleton, emptying it before and after.
 */
package com.pax.nebula.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Reading frames through DelimiterPreHandler, as ECRClient joins it, over a channel fed with chosen chunks. */
@Timeout(10)
class FramingTest {

    /** Connected while it has chunks left; read() hands them out one per call, write() records. */
    public static class FakeChannel extends AbstractChannel {
        final Queue<byte[]> chunks = new ConcurrentLinkedQueue<>();
        final List<byte[]> written = new CopyOnWriteArrayList<>();

        /**
         * Takes the server flag from the builder that creates it.
         */
        public FakeChannel(AdapterServer.Builder builder) {
            isServer = builder.isServer();
        }

        public boolean connect() { return true; }
        public boolean disconnect() { return true; }
        public void reset() { }
        public boolean isConnected() { return !chunks.isEmpty(); }
        /**
         * Returns an empty array, not null, when no chunk is left.
         */
        public Object read() { byte[] c = chunks.poll(); return c == null ? new byte[0] : c; }
        public Object read(int length) { return read(); }
        public boolean write(byte[] data) { written.add(data); return true; }
        public void exceptionCaught(Throwable cause) { }
    }

    private static final byte[] BODY = "{\"id\":\"42\",\"isResp\":true}".getBytes(StandardCharsets.UTF_8);

    private final AdapterServer.Builder builder = new AdapterServer.Builder().setServer(false).channel(FakeChannel.class);
    /**
     * The builder creates the channel itself, and the handler is built on the same builder, so the
     * handler reads from this instance. JUnit makes a new test instance, and so a new channel, for
     * each test.
     */
    private final FakeChannel channel = (FakeChannel) builder.getChannel();
    private final DelimiterPreHandler handler = new DelimiterPreHandler(builder);

    /** A DATA frame written out by hand: STX, version, 03 E8, 00 01, length, data, LRC, ETX. */
    private static byte[] frame(byte[] data) {
        // Ten bytes of framing surround the data: eight header bytes before it, then LRC and ETX.
        // BODY's 25 bytes give a 35-byte frame with length bytes 00 19.
        byte[] f = new byte[data.length + 10];
        // The length is written high byte first; the cast keeps only the low eight bits.
        byte[] head = {0x02, 0x01, 0x03, (byte) 0xE8, 0x00, 0x01, (byte) (data.length >> 8), (byte) data.length};
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(data, 0, f, 8, data.length);
        // The LRC is the XOR of every byte before it, STX included.
        for (int i = 0; i < f.length - 2; i++) {
            f[f.length - 2] ^= f[i];
        }
        f[f.length - 1] = 0x03;
        return f;
    }

    /**
     * All chunks are queued before a single extractRawData call, so the handler sees them as
     * successive reads.
     */
    private byte[] read(byte[]... chunks) {
        channel.chunks.addAll(Arrays.asList(chunks));
        return handler.extractRawData();
    }

    @Test
    void frameSplitOverTwoReadsIsJoined() {
        byte[] f = frame(BODY);
        // The first read ends just before ETX; the second brings only ETX.
        assertArrayEquals(BODY, read(Arrays.copyOf(f, f.length - 1), Arrays.copyOfRange(f, f.length - 1, f.length)));
        // A good frame gets no write back.
        assertEquals(0, channel.written.size());
    }

    @Test
    void garbageBeforeAFrameIsSkipped() {
        byte[] f = frame(BODY);
        byte[] chunk = new byte[f.length + 3];
        // Junk containing a stray ETX and a stray STX comes before the real frame.
        chunk[0] = 0x55;
        chunk[1] = 0x03;
        chunk[2] = 0x02;
        System.arraycopy(f, 0, chunk, 3, f.length);
        assertArrayEquals(BODY, read(chunk));
    }

    private static final byte[] NAK = {0x02, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x15, 0x16, 0x03};

    @Test
    void badLrcIsAnsweredWithNak() {
        byte[] f = frame(BODY);
        // Flips the lowest bit of the LRC so the check fails.
        f[f.length - 2] ^= 0x01;
        assertEquals(0, read(f).length);
        assertEquals(1, channel.written.size());
        assertArrayEquals(NAK, channel.written.get(0));
    }

    @Test
    void aNakReleasesTheNextQueuedRequest() {
        // PacketQueue is a singleton, so it is cleared here to keep other tests' frames out and
        // cleared again at the end.
        PacketQueue.getInstance().clearAll();
        PacketQueue.getInstance().enqueue(frame("A".getBytes(StandardCharsets.UTF_8)), null);
        PacketQueue.getInstance().enqueue(frame("B".getBytes(StandardCharsets.UTF_8)), null);
        assertArrayEquals(BODY, read(NAK, frame(BODY)));
        // The NAK read first must lead the handler to send queued data at once, giving two writes
        // by the time the frame is returned.
        assertEquals(2, channel.written.size(), "the second request goes out without waiting for the ACK timeout");
        PacketQueue.getInstance().clearAll();
    }
}
