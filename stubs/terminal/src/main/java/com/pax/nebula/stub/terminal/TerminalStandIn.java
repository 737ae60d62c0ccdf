/*
 * Stand-in for the payment terminal, for development and tests only: no device is here, and this
 * program is not one. It speaks the terminal's side of the protocol over TCP, a serial line or
 * MQTT, and answers from what each request asks.
 */
package com.pax.nebula.stub.terminal;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Command line and life cycle of the stand-in:
 * <pre>
 * java -jar terminal-exec.jar [--port 30999] [--apps "Demo Pay=com.pax.demo.pay,Other Pay=com.pax.other.pay"]
 *     [--delay MS] [--serial PATH] [--mqtt URI --client-id C --username U --password P]
 * </pre>
 * {@code --port 0} serves no TCP. Tests start it in-process with {@link #start(String...)} and end
 * it with {@link #stop()}.
 */
public final class TerminalStandIn {
    static final String USAGE = "usage: [--port 30999] [--apps \"Name=package,Name=package\"] [--delay MS]"
            + " [--serial PATH] [--mqtt URI --client-id C --username U --password P]";

    private final Terminal terminal;
    private final List<Closeable> links = new ArrayList<>();

    private TerminalStandIn(Terminal terminal) {
        this.terminal = terminal;
    }

    public static void main(String[] args) throws Exception {
        try {
            start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(USAGE.equals(e.getMessage()) ? USAGE : e.getMessage() + "\n" + USAGE);
            System.exit(2);
        }
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in with the command line's options and returns it running.
     */
    public static TerminalStandIn start(String... args) throws IOException, MqttException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException(USAGE);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        Map<String, String> apps = new LinkedHashMap<>();
        for (String app : options.getOrDefault("apps", "Demo Pay=com.pax.demo.pay,Other Pay=com.pax.other.pay")
                .split(",")) {
            String[] pair = app.split("=", 2);
            if (pair.length != 2) {
                throw new IllegalArgumentException(USAGE);
            }
            apps.put(pair[1].trim(), pair[0].trim());
        }
        int port = Integer.parseInt(options.getOrDefault("port", "30999"));
        long delay = Long.parseLong(options.getOrDefault("delay", "0"));
        TerminalStandIn standIn = new TerminalStandIn(new Terminal(apps, delay));
        try {
            if (port > 0) {
                standIn.links.add(new TcpServer(port, standIn.terminal));
            }
            if (options.containsKey("serial")) {
                standIn.links.add(new SerialLine(options.get("serial"), standIn.terminal));
            }
            if (options.containsKey("mqtt")) {
                standIn.links.add(new MqttLink(options.get("mqtt"), options.get("client-id"),
                        options.get("username"), options.get("password"), standIn.terminal));
            }
        } catch (IOException | MqttException | RuntimeException e) {
            standIn.stop();
            throw e;
        }
        Terminal.log("up: tcp " + (port > 0 ? "127.0.0.1:" + port : "off") + ", serial "
                + options.getOrDefault("serial", "off") + ", mqtt " + options.getOrDefault("mqtt", "off")
                + ", apps " + apps + ", delay " + delay + " ms");
        return standIn;
    }

    /**
     * Changes how long each payment answer is held back, in milliseconds.
     */
    public void setDelay(long delay) {
        terminal.setDelay(delay);
    }

    /**
     * Closes every transport and drops answers still held back.
     */
    public void stop() {
        for (Closeable link : links) {
            try {
                link.close();
            } catch (IOException e) {
                Terminal.log("stop: " + e.getMessage());
            }
        }
        terminal.stop();
        Terminal.log("stopped");
    }

    static void daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }
}
