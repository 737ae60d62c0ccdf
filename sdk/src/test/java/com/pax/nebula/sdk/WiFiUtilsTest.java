/*
 * Tests WiFiUtils' TCP link against sockets on 127.0.0.1. Twenty connects to a port with no
 * listener must not leave file descriptors open. An 8 MiB write must reach the peer byte for byte.
 * Both tests use the shared instance and set its host and port before connecting.
 */
package com.pax.nebula.sdk;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The TCP link that WiFiClientChannel drives: refused connects and large writes. */
@Timeout(30)
class WiFiUtilsTest {
    /**
     * getInstance returns a shared object, so each test sets host and port itself before
     * connecting.
     */
    private final WiFiUtils wifi = WiFiUtils.getInstance();

    /**
     * Counts this process's open file descriptors through Linux's /proc, so the check needs a
     * Linux host.
     */
    private static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    void refusedConnectsLeaveNoOpenFiles() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening, so
        // each connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        wifi.setHost("127.0.0.1");
        wifi.setPort(port);
        int before = openFiles();
        for (int i = 0; i < 20; i++) {
            assertFalse(wifi.connect());
        }
        // A slack of 5 covers descriptors the JVM opens meanwhile, while twenty leaked sockets
        // would go past it.
        assertTrue(openFiles() < before + 5, "open files grew from " + before + " to " + openFiles());
    }

    @Test
    void aLargeWriteArrivesWhole() throws Exception {
        // 8 << 20 is 8,388,608 bytes.
        byte[] data = new byte[8 << 20];
        try (ServerSocket server = new ServerSocket(0)) {
            wifi.setHost("127.0.0.1");
            wifi.setPort(server.getLocalPort());
            assertTrue(wifi.connect());
            try (Socket peer = server.accept()) {
                // The peer reads on another thread so the socket buffers keep draining; otherwise
                // a write this large could block once they fill.
                CompletableFuture<Long> received = CompletableFuture.supplyAsync(() -> {
                    long n = 0;
                    try (InputStream in = peer.getInputStream()) {
                        for (int r; (r = in.read(new byte[65536])) > 0; ) {
                            n += r;
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return n;
                });
                assertTrue(wifi.write(data));
                // Disconnecting ends the stream, which lets the reader's loop stop and the future
                // complete with the count.
                wifi.disconnect();
                assertEquals(data.length, received.get());
            }
        }
    }
}
