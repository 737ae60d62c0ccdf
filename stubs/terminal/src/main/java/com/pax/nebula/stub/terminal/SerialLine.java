/*
 * Part of the terminal stand-in, for development and tests only: not a device. It serves the
 * framed protocol on one end of a serial line, such as a pty that socat links to a path.
 */
package com.pax.nebula.stub.terminal;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Serial transport: opens the path for reading and writing and serves it until the line ends,
 * then opens it again every 500 ms, so that a line set up again on the same path is served again.
 */
final class SerialLine implements Closeable {
    private final String path;
    private final Terminal terminal;
    private volatile boolean open = true;
    private volatile FileChannel line;

    SerialLine(String path, Terminal terminal) {
        this.path = path;
        this.terminal = terminal;
        TerminalStandIn.daemon("terminal-serial", this::serve);
    }

    private void serve() {
        boolean waiting = false;
        while (open) {
            // Opened without CREATE, so a missing line is waited for, never made a plain file. Reading
            // and writing get a channel each, since one channel's blocked read would hold back the
            // answers that other threads write.
            try (FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
                 FileChannel output = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE)) {
                line = channel;
                waiting = false;
                Terminal.log("serial " + path + ": open");
                new FrameLink(Channels.newInputStream(channel), Channels.newOutputStream(output), terminal,
                        "serial").run();
            } catch (IOException e) {
                if (!waiting) {
                    Terminal.log("serial " + path + ": " + e + ", waiting for the line");
                    waiting = true;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        open = false;
        FileChannel channel = line;
        if (channel != null) {
            channel.close();
        }
    }
}
