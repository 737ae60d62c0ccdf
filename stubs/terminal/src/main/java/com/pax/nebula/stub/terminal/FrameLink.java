/*
 * Part of the terminal stand-in, for development and tests only: not a device. It speaks the
 * terminal's side of the framed protocol over one byte stream (a TCP connection or a serial line),
 * as the SDK's frame code writes and reads it.
 */
package com.pax.nebula.stub.terminal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads frames from one stream, answers CONNECT and DATA frames, and writes the answers the
 * {@link Terminal} gives as DATA frames. A frame is STX, version, parameter number (2 bytes),
 * frame number 00 01, length (2 bytes, big-endian), data, LRC (XOR from STX to the end of data),
 * ETX.
 */
final class FrameLink implements Terminal.Reply {
    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final byte ETX_MORE = 0x17;
    static final byte VERSION = 0x01;
    static final int ACK_NAK = 0x0000;
    static final int CONNECT = 0x0005;
    static final int DATA = 0x03E8;
    static final byte ACK_DATA = 0x06;
    static final byte NAK_DATA = 0x15;

    private final InputStream in;
    private final OutputStream out;
    private final Terminal terminal;
    private final String name;
    private byte[] buffer = new byte[4096];
    private int length;

    FrameLink(InputStream in, OutputStream out, Terminal terminal, String name) {
        this.in = in;
        this.out = out;
        this.terminal = terminal;
        this.name = name;
    }

    /**
     * Builds one frame as the SDK writes it.
     */
    static byte[] frame(int paNo, byte[] data) {
        byte[] frame = new byte[10 + data.length];
        frame[0] = STX;
        frame[1] = VERSION;
        frame[2] = (byte) (paNo >> 8);
        frame[3] = (byte) paNo;
        frame[4] = 0x00;
        frame[5] = 0x01;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        byte lrc = 0;
        for (int i = 0; i < 8 + data.length; i++) {
            lrc ^= frame[i];
        }
        frame[8 + data.length] = lrc;
        frame[9 + data.length] = ETX;
        return frame;
    }

    /**
     * Serves the stream until it ends.
     */
    void run() throws IOException {
        byte[] chunk = new byte[2048];
        int read;
        while ((read = in.read(chunk)) >= 0) {
            if (length + read > buffer.length) {
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + read));
            }
            System.arraycopy(chunk, 0, buffer, length, read);
            length += read;
            int start = 0;
            while (length - start >= 10) {
                if (buffer[start] != STX || buffer[start + 1] != VERSION || buffer[start + 4] != 0x00
                        || buffer[start + 5] != 0x01) {
                    start++;
                    continue;
                }
                int size = 10 + (((buffer[start + 6] & 0xFF) << 8) | (buffer[start + 7] & 0xFF));
                if (length - start < size) {
                    break;
                }
                byte last = buffer[start + size - 1];
                if (last != ETX && last != ETX_MORE) {
                    // Not a frame after all: skip the byte that looked like its start.
                    start++;
                    continue;
                }
                byte[] frame = Arrays.copyOfRange(buffer, start, start + size);
                start += size;
                onFrame(frame);
            }
            System.arraycopy(buffer, start, buffer, 0, length - start);
            length -= start;
        }
    }

    private void onFrame(byte[] frame) {
        int size = frame.length;
        byte lrc = 0;
        for (int i = 0; i < size - 2; i++) {
            lrc ^= frame[i];
        }
        if (lrc != frame[size - 2]) {
            Terminal.log(name + ": bad LRC, NAK");
            write(frame(ACK_NAK, new byte[]{NAK_DATA}));
            return;
        }
        int paNo = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        byte[] data = Arrays.copyOfRange(frame, 8, size - 2);
        if (paNo == CONNECT) {
            write(frame(CONNECT, new byte[]{0x02}));
        } else if (paNo == DATA) {
            write(frame(ACK_NAK, new byte[]{ACK_DATA}));
            String json = new String(data, StandardCharsets.UTF_8);
            JsonObject message;
            try {
                message = JsonParser.parseString(json).getAsJsonObject();
            } catch (RuntimeException e) {
                Terminal.log(name + ": unreadable message " + json);
                return;
            }
            if (message.has("isResp") && message.get("isResp").getAsBoolean()) {
                return;
            }
            terminal.handle(Terminal.str(message, "type"), Terminal.str(message, "appId"),
                    Terminal.str(message, "id"), Terminal.str(message, "data"), this);
        } else if (paNo == ACK_NAK && data.length == 1 && data[0] == NAK_DATA) {
            Terminal.log(name + ": NAK received");
        }
    }

    /**
     * Writes an answer as a DATA frame holding the SDK's message JSON.
     */
    @Override
    public void send(Terminal.Answer answer) {
        JsonObject message = new JsonObject();
        message.addProperty("code", answer.code);
        message.addProperty("msg", answer.msg);
        message.addProperty("isResp", true);
        message.addProperty("sdkVer", 5);
        message.addProperty("appId", answer.appId);
        message.addProperty("id", answer.id);
        message.addProperty("time", System.currentTimeMillis());
        message.addProperty("type", answer.type);
        message.addProperty("data", answer.data);
        write(frame(DATA, Terminal.GSON.toJson(message).getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized void write(byte[] frame) {
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            Terminal.log(name + ": write failed, " + e.getMessage());
        }
    }
}
