/*
 * Part of the terminal stand-in, for development and tests only: not a device. It listens where
 * the service looks for a terminal over WiFi (127.0.0.1) and serves each connection with the
 * framed protocol.
 */
package com.pax.nebula.stub.terminal;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP transport: one {@link FrameLink} per accepted connection.
 */
final class TcpServer implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Terminal terminal;

    TcpServer(int port, Terminal terminal) throws IOException {
        this.terminal = terminal;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        TerminalStandIn.daemon("terminal-tcp", this::accept);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                TerminalStandIn.daemon("terminal-tcp-" + socket.getPort(), () -> serve(socket));
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private void serve(Socket socket) {
        String name = "tcp " + socket.getPort();
        Terminal.log(name + ": connected");
        try (Socket s = socket) {
            new FrameLink(s.getInputStream(), s.getOutputStream(), terminal, name).run();
        } catch (IOException e) {
            // The connection ended.
        } finally {
            sockets.remove(socket);
        }
        Terminal.log(name + ": closed");
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }
}
