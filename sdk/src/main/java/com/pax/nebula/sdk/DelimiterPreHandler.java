/*
 * Turns the channel's raw byte stream into framed payloads and drives the request/ACK exchange.
 * extractRawData loops: when no ACK is awaited it writes one queued request from PacketQueue, then
 * reads into a growing buffer, cuts out at most one frame, and handles ACK, NAK, connection-check
 * and data frames. Data payloads are returned to the caller. sendPackedData wraps outgoing data in
 * a data frame and queues it for that loop, while sendCommand writes control frames straight to
 * the channel. Reads and writes lock this handler, so the two paths never use the channel at once.
 */
package com.pax.nebula.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 根据帧头识别数据帧，并解析数据
 */
class DelimiterPreHandler extends ChannelPreHandler {
    private static final String TAG = "DelimiterPreHandler";

    /**
     * Holds data-frame payloads until extractRawData returns them; each loop pass offers at most
     * one and polls one.
     */
    private final Queue<byte[]> dataQueue = new LinkedList<>();

    /**
     * While true, no further queued request is written. Only one request is outstanding until its
     * ACK arrives or ACK_TIMEOUT expires.
     */
    private boolean waitingAck = false;
    private int interval;
    private int maxBufferLength;

    /**
     * @param builder 参数配置
     */
    public DelimiterPreHandler(AdapterServer.Builder builder) {
        super(builder);
    }

    @Override
    public void setBuilder(AdapterServer.Builder builder) {
        super.setBuilder(builder);
        this.interval = builder.getInterval();
        this.maxBufferLength = builder.getMaxBufferLength();
    }

    @Override
    public void init() {
        // Drops only parsed payloads; the byte buffer and waitingAck keep their values.
        dataQueue.clear();
    }

    @Override
    public byte[] extractRawData() {
        //如果还保持连接，就一直等待
        while (channel.isConnected() && !channel.isNeedReconnect()) {
            //获取是否处于ACK_BUSY状态，表示发了数据等待回复ACK
            if (waitingAck) {
                // The written request got neither ACK nor NAK within ACK_TIMEOUT (5000 ms) as
                // measured by PacketQueue. A waiting RespAckCheck is told it failed, the flag is
                // cleared so the next request can be sent, and the channel reports the timeout.
                if (PacketQueue.getInstance().isExpire(ProtocolConstants.ACK_TIMEOUT)) {
                    LogWrapper.e(TAG + " receive ACK timeout");
                    if (RespAckCheck.isWaiting) {
                        RespAckCheck.getInstance().actionInvoke(false);
                    }
                    waitingAck = false;
                    channel.onFailure(ProtocolConstants.ACK_RESPONSE_TIMEOUT);
                }
            } else {
                //如果没有处于ACK_BUSY状态，从队列里取一个数据写出给串口
                byte[] request = PacketQueue.getInstance().poll();
                if (request != null) {
                    LogWrapper.w(TAG + " write request");
                    boolean written;
                    synchronized (this) {
                        // Locks the same monitor as sendCommand, so an ACK or NAK written by
                        // another caller cannot interleave with this request.
                        written = channel.write(request);
                    }
                    if (!written) {
                        LogWrapper.w(TAG + " write request not success");

                        if (RespAckCheck.isWaiting) {
                            RespAckCheck.getInstance().actionInvoke(false);
                        }
                        channel.onFailure(ProtocolConstants.WRITE_FAILURE);
                        // After a failed write, waitingAck stays false and this call returns an
                        // empty array at once.
                        return new byte[0];
                    }
                    //发了数据就等待ACK
                    waitingAck = true;
                }
            }

            byte[] rawData;
            synchronized (this) {
                rawData = (byte[]) channel.read();
            }

            // 处理接收到的数据
            int receivedLength = (rawData == null) ? 0 : rawData.length;
            if (receivedLength > 0) {
                int maxLength = Math.max(maxBufferLength, ProtocolConstants.MINIMUM_BUFF);
                // The cap is never below MINIMUM_BUFF. If the new chunk would push the cached
                // bytes past it, the cache is emptied first; a chunk that alone exceeds the cap is
                // dropped as well, so with a cap of 81920 a 90000-byte read leaves the buffer
                // empty.
                if (bufferLength + receivedLength > maxLength) {
                    LogWrapper.e(TAG + " receive buffer exceeds max length, discard cached data");
                    bufferLength = 0;
                }
                if (receivedLength <= maxLength) {
                    // 确保缓冲区有足够空间
                    ensureBufferCapacity(bufferLength + receivedLength);
                    System.arraycopy(rawData, 0, buffer, bufferLength, receivedLength);
                    bufferLength += receivedLength;
                }
            }

            // 在缓冲区中查找一个完整数据包
            int startIndex = 0;
            byte[] frame = null;
            
            // A frame is at least ten bytes (an eight-byte header plus two trailing bytes), so
            // scanning stops while fewer than ten bytes remain from startIndex. When no header is
            // found, the last nine bytes stay cached in case a header is split across reads.
            while (startIndex < bufferLength - 9) { // 至少需要10字节才能构成一个完整帧
                if (buffer[startIndex] == PackMsg.STX && buffer[startIndex + 1] == PackMsg.VERSION) {
                    if (buffer[startIndex + 4] == PackMsg.FR_NO[0] && buffer[startIndex + 5] == PackMsg.FR_NO[1]) {
                        // Bytes 6 and 7 hold the body length, big-endian. The masks stop sign
                        // extension, so 0x01 0x02 gives 258, and the range is 0 to 65535.
                        int bodyLength = ((buffer[startIndex + 6] << 8) & 0xFF00) | (buffer[startIndex + 7] & 0x00FF);
                        // Index of the frame's last byte: the body starts at offset 8 and two
                        // bytes follow it, so bodyLength 3 at startIndex 0 gives frameEnd 12 and a
                        // 13-byte frame.
                        int frameEnd = startIndex + 9 + bodyLength;

                        // A complete frame needs bufferLength > frameEnd; otherwise the partial
                        // frame is kept and the scan stops without consuming it.
                        if (frameEnd >= bufferLength) {
                            // 数据不足，等待更多数据
                            LogWrapper.w(TAG + "数据不足，" + ByteUtils.byte2Hex(Arrays.copyOf(buffer, 10)));
                            // 继续保留数据在缓冲区，不要截取
                            break;
                        } 
                        
                        // 找到完整数据包
                        frame = new byte[(10 + bodyLength)];
                        System.arraycopy(buffer, startIndex, frame, 0, (10 + bodyLength));
                        
                        // 更新缓冲区，保留剩余数据
                        if (bufferLength > (10 + bodyLength)) {
                            LogWrapper.w(TAG + "有剩余数据，更新保留到缓存里");
                            // Everything up to frameEnd is removed, including any junk before
                            // startIndex, and the bytes after the frame move to the front. Because
                            // the junk went out with the frame, startIndex is reset so the
                            // junk-removal step below is skipped.
                            System.arraycopy(buffer, frameEnd + 1, buffer, 0, bufferLength - frameEnd - 1);
                            bufferLength = bufferLength - frameEnd - 1;
                        } else {
                            bufferLength = 0; // 全部处理完毕，清空缓冲区
                        }
                        startIndex = 0;
                        
                        // 处理这个完整数据包
                        break; // 处理完一个包后退出循环，让主循环继续处理下一个包
                    }
                }
                startIndex++;
            }
            
            // 处理无效数据（跳过开头无效字节）
            if (startIndex > 0) {
                // Reached when the scan moved past leading bytes without taking a frame, either
                // because no header was found or because a later header is still incomplete. Those
                // bytes are dropped, a NAK is sent, and this call returns an empty array.
                byte[] invalidData = new byte[startIndex];
                System.arraycopy(buffer, 0, invalidData, 0, startIndex);
                LogWrapper.e(TAG + "startIndex大于0，存在无效数据，" + ByteUtils.byte2Hex(invalidData));
                
                // 移除无效数据
                if (startIndex < bufferLength) {
                    System.arraycopy(buffer, startIndex, buffer, 0, bufferLength - startIndex);
                }
                bufferLength = bufferLength - startIndex;
                
                LogWrapper.e(TAG + " Pack datas is error,receive NAK");
                this.sendCommand(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_NAK).build().toByteArray());
                return new byte[0];
            }
            
            // 处理找到的数据包
            if (frame != null) {
                // A frame that fails PackUtils.checkPack is answered with a NAK; it has already
                // been removed from the buffer.
                if (!PackUtils.checkPack(frame)) {
                    LogWrapper.e(TAG + " Pack datas is error,receive NAK");
                    this.sendCommand(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_NAK).build().toByteArray());
                    return new byte[0];
                }

                // An ACK that arrives after ACK_TIMEOUT still clears waitingAck but is reported as
                // a timeout failure; an ACK on time signals success to a waiting RespAckCheck.
                if (PackUtils.isACK(frame)) {
                    LogWrapper.w(TAG + " receive ACK");
                    // 检测收到ACK的时候是否已超过ACK响应时间，超时则按失败处理
                    if (PacketQueue.getInstance().onGetAck(ProtocolConstants.ACK_TIMEOUT)) {
                        if (RespAckCheck.isWaiting) {
                            RespAckCheck.getInstance().actionInvoke(false);
                        }
                        LogWrapper.e(TAG + " receive ACK, but ACK timeout");
                        channel.onFailure(ProtocolConstants.ACK_RESPONSE_TIMEOUT);
                    } else {
                        if (RespAckCheck.isWaiting) {
                            RespAckCheck.getInstance().actionInvoke(true);
                        }
                    }

                    waitingAck = false;
                } else if (PackUtils.isNAK(frame)) {
                    LogWrapper.w(TAG + " receive NAK");
                    // A NAK answers the written request as an ACK does, so the next one may go out.
                    PacketQueue.getInstance().onGetAck(ProtocolConstants.ACK_TIMEOUT);
                    if (RespAckCheck.isWaiting) {
                        RespAckCheck.getInstance().actionInvoke(false);
                    }
                    waitingAck = false;
                    channel.onFailure(ProtocolConstants.READ_FAILURE);
                } else if (PackUtils.isConnectFrame(frame)) {
                    // On the server side, a connection check is answered with a connection frame
                    // and ConnectedNotify is told. On the client side, the received frame is the
                    // answer to its own check, and the channel is marked connected.
                    if (channel.isServer) {
                        LogWrapper.d(TAG + " check connection, send response");
                        this.sendCommand(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_CONNECT).build().toByteArray());
                        ConnectedNotify.getInstance().connectByEcr();
                    } else {
                        LogWrapper.d(TAG + " receive check connection response");
                        channel.onConnected();
                    }
                } else if (PackUtils.isDataFrame(frame)) {
                    LogWrapper.v(TAG + " offer data: " + ByteUtils.byte2Hex(frame));
                    // The payload is the body, that is the frame minus its eight header bytes and
                    // two trailing bytes, so a 13-byte frame yields 3 bytes from offset 8.
                    byte[] payload = new byte[frame.length - 10];  //去掉帧头加校验长度
                    System.arraycopy(frame, 8, payload, 0, frame.length - 10);
                    dataQueue.offer(payload);
                } else {
                    LogWrapper.v(TAG + " offer data: " + ByteUtils.byte2Hex(frame));
                }
            }

            byte[] data = dataQueue.poll();
            if (data != null) {
                return data;
            }

            // When ConnectionChecker reports that the client's connection check has passed
            // connectTimeout, the channel is stopped and the call returns an empty array.
            if (!channel.isServer && ConnectionChecker.isTimedOut(channel.connectTimeout)) {
                LogWrapper.e(TAG + " check connection timeout");
                channel.stop();
                return new byte[0];
            }

            if (dataQueue.isEmpty() && PacketQueue.getInstance().isRequestEmpty() && !ConnectionChecker.isPending() &&
                    !waitingAck && interval > 0) {
                // When fully idle (no parsed payload, no queued request, no pending check, no
                // awaited ACK), the loop sleeps for the configured interval; otherwise it polls
                // every 20 ms.
                SystemUtils.getInstance().sleep(interval);
            } else {
                SystemUtils.getInstance().sleep(20L);
            }
        }

        LogWrapper.e(TAG + "channel disconnect.............");
        return new byte[0];
    }

    // 声明一个字节数组作为缓冲区
    private byte[] buffer = new byte[1024]; // 初始大小设置为1KB
    private int bufferLength = 0; // 当前缓冲区中有效数据的长度
    
    // 缓冲区扩容方法
    private void ensureBufferCapacity(int requiredCapacity) {
        if (requiredCapacity > buffer.length) {
            // The buffer grows to double its size or to what is needed, whichever is larger: 1024
            // needing 1500 becomes 2048, and 1024 needing 5000 becomes 5000. Only the valid bytes
            // are copied.
            byte[] newBuffer = new byte[Math.max(buffer.length * 2, requiredCapacity)];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
        }
    }

    @Override
    public void sendCommand(Object data) {
        // Writes at once, outside PacketQueue and the ACK wait. A byte array is sent as is and a
        // String as UTF-8; other types, null, or a missing channel send nothing.
        if (data == null) {
            return;
        }

        byte[] output = null;
        if (data instanceof byte[]) {
            output = (byte[]) data;
        } else if (data instanceof String) {
            output = ((String) data).getBytes(StandardCharsets.UTF_8);
        }

        if (output != null && channel != null) {
            synchronized (this) {
                channel.write(output);
            }
        }
    }

    @Override
    public void sendPackedData(Object data) {
        if (data == null) {
            return;
        }

        byte[] output = null;
        if (data instanceof byte[]) {
            output = (byte[]) data;
        } else if (data instanceof String) {
            output = ((String) data).getBytes(StandardCharsets.UTF_8);
        }

        if (output != null) {
            // Wraps the bytes in a data frame and queues it without a trace number; extractRawData
            // writes it once no ACK is pending.
            PacketQueue.getInstance().enqueue(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_DATA).setData(output).build().toByteArray(), null);
        }
    }

    @Override
    public void sendPackedData(Object data, String traceNo) {
        if (data == null) {
            return;
        }

        byte[] output = null;
        if (data instanceof byte[]) {
            output = (byte[]) data;
        } else if (data instanceof String) {
            output = ((String) data).getBytes(StandardCharsets.UTF_8);
        }

        if (output != null) {
            // Same as the single-argument form, but the trace number goes into PacketQueue along
            // with the frame.
            PacketQueue.getInstance().enqueue(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_DATA).setData(output).build().toByteArray(), traceNo);
        }
    }
}
