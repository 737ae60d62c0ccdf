/*
 * A single, lazily created TCP client built on NIO. Set host and port first; connect opens a
 * non-blocking SocketChannel and uses a temporary selector to wait for the connection to finish,
 * then write and read use the channel directly. The connected flag, not the socket, tells
 * isConnected the state: connect sets it, disconnect clears it, and write or read errors call
 * disconnect.
 */
package com.pax.nebula.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public class WiFiUtils {
    private SocketChannel socketChannel;
    private String host;
    private int port;
    private boolean connected = false;

    private WiFiUtils() {

    }

    /**
     * The holder class is initialised on the first getInstance call, which the JVM does once, so
     * exactly one instance is built without locking.
     */
    private static class Holder {
        private static final WiFiUtils INSTANCE = new WiFiUtils();

    }

    static WiFiUtils getInstance() {
        return WiFiUtils.Holder.INSTANCE;
    }

    public boolean connect() {
        // When already connected, the socket is reused and true is returned without reading host
        // or port.
        if (!isConnected()) {
            // The selector only serves the connect and is closed when it returns; the channel stays
            // open and non-blocking.
            try (Selector selector = Selector.open()) {
                LogWrapper.d("host:" + this.host);
                LogWrapper.d("port:" + this.port);
                socketChannel = SocketChannel.open();
                socketChannel.configureBlocking(false);
                /**建立连接**/
                socketChannel.connect(new InetSocketAddress(host, port));
                /**设置连接.读取 模式**/
                socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                // select blocks until some registered key is ready; if it returns 0 the loop ends
                // and connect reports false.
                while (selector.select() > 0) {
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();
                        // The first connectable key decides the result: finishConnect true means
                        // connected, false means still pending, which is reported as a failure.
                        if (key.isConnectable()) {
                            socketChannel = (SocketChannel) key.channel();
                            if (socketChannel.finishConnect()) {
                                socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                connected = true;
                                return true;
                            } else {
                                connected = false;
                                return false;
                            }
                        }
                        // Keys that are not connectable are taken out of the selected set so they
                        // are not seen again in this pass.
                        iterator.remove();
                    }
                }
            } catch (IOException e) {
                LogWrapper.d("connect fail:" + e.getMessage());
                connected = false;
                // disconnect() skips a channel that never connected, so it is closed here.
                try {
                    if (socketChannel != null) {
                        socketChannel.close();
                    }
                } catch (IOException ignored) {
                }
                return false;
            }
        } else {
            LogWrapper.d("socket is isConnected");
            return true;
        }
        return false;
    }

    public boolean disconnect() {
        // A failed close leaves connected true and returns false; disconnecting when already
        // disconnected just returns true.
        if (isConnected()) {
            try {
                socketChannel.close();
                connected = false;
                return true;
            } catch (IOException e) {
                LogWrapper.d("disconnect fail:" + e.getMessage());
                return false;
            }

        } else {
            LogWrapper.d("socket is disconnected");
            return true;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean write(byte[] bytes) {
        LogWrapper.d("sendMessage:" + ByteUtils.byte2Hex(bytes));
        if ((bytes == null) || (bytes.length == 0)) {
            LogWrapper.d("message is null");
            return false;
        }
        if (!isConnected()) {
            LogWrapper.d("socket is disconnect");
            return false;
        }
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // One non-blocking write call may accept fewer bytes than given, so it is repeated
            // until all are sent.
            while (byteBuffer.hasRemaining()) {
                socketChannel.write(byteBuffer);
            }
        } catch (IOException e) {
            LogWrapper.d("sendMessage error:" + e.getMessage());
            // A failed write closes the socket and clears connected, so later writes return false
            // at once.
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Does one non-blocking read of up to 2048 bytes into a fresh buffer and returns exactly the
     * bytes read. Example: 10 bytes waiting give a 10-byte array; nothing waiting gives 0 and an
     * empty array; end of stream (-1) disconnects and also returns an empty array, as does an
     * IOException.
     */
    public byte[] read() {
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
            int len = socketChannel.read(byteBuffer);
            if (len >= 0) {
                return (Arrays.copyOf(byteBuffer.array(), len));
            } else {
                disconnect();
            }
        } catch (IOException e) {
            LogWrapper.d("read fail:" + e.getMessage());
            disconnect();
        }
        return new byte[]{};
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
