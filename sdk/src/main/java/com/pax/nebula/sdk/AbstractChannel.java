/*
 * Runs a channel's receive loop on the single ecr-thread: connect, then keep pulling raw bytes
 * from the pre-handler and pushing them into the handler pipeline until the connection drops, a
 * reconnect is requested or stop clears shouldRun. Writes enter the same pipeline from its tail on
 * a background thread. Connection events go to the server callback, except while checkConnected is
 * waiting, when they complete that wait instead.
 */
package com.pax.nebula.sdk;

import java.util.concurrent.CountDownLatch;

abstract class AbstractChannel implements Channel {
    /**
     * Read by the loop thread and cleared by realStop on another thread; the outer loop tests it
     * only after the inner loop ends, so realStop also disconnects to end that inner loop.
     */
    protected volatile boolean shouldRun = true;
    /**
     * default is Server ,if Client, rewrite this field
     */
    protected boolean isServer = true;

    private final ChannelPipeline pipeline;
    public int connectTimeout = 4000;
    public int readTimeout = 300;
    public int writeTimeout = 300;
    protected int interval = 50;
    protected AdapterServer.ServerCallback mServerCallback;
    protected AdapterServer.ChannelCallback mClientCallback;

    protected ChannelPreHandler channelPreHandler;
    /**
     * True from submission of the loop task until its finally block; while true, realStart
     * requests a reconnect instead of starting a second loop.
     */
    protected volatile boolean mIsRunning = false;
    /**
     * Set by reconnect() and cleared by the inner loop, which then breaks out so the outer loop
     * calls connect() again.
     */
    protected volatile boolean mIsNeedReconnect = false;

    /**
     * Set while checkConnected() waits for the connection check result
     */
    private CheckCallback checkCallback = null;
    private static final String TAG = "Channel";

    public AbstractChannel() {
        pipeline = new ChannelPipeline();
    }

    public ChannelPipeline getChannelPipeline() {
        return pipeline;
    }

    public void setChannelPreHandler(ChannelPreHandler channelPreHandler) {
        this.channelPreHandler = channelPreHandler;
    }

    public void setClientCallback(AdapterServer.ChannelCallback callback) {
        this.mClientCallback = callback;
    }

    public void start() {
        realStart();
    }

    public void reconnect() {
        this.mIsNeedReconnect = true;
    }

    public boolean isNeedReconnect() {
        return this.mIsNeedReconnect;
    }

    /**
     * The packet queue is cleared before the running check, so a second start while the loop runs
     * still drops queued packets, then only sets the reconnect flag.
     */
    protected void realStart() {
        this.shouldRun = true;
        PacketQueue.getInstance().clearAll();
        if (this.mIsRunning) {
            reconnect();
            return;
        }
        this.mIsRunning = true;

        try {
            EcrExecutor.run(() -> {
                try {
                    while (shouldRun) {
                        // A failed connect ends the whole loop; the finally block then reports a
                        // disconnect.
                        if (!connect()) {
                            break;
                        }

                        // Polls extractRawData with no wait of its own; null or empty data is
                        // skipped.
                        while (isConnected()) {
                            // Breaking here while still connected sends control back to connect()
                            // in the outer loop.
                            if (isNeedReconnect()) {
                                mIsNeedReconnect = false;
                                break;
                            }

                            if (channelPreHandler != null) {
                                byte[] data = channelPreHandler.extractRawData();
                                if (data != null && data.length != 0) {
                                    fireChannelRead(data);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    exceptionCaught(e);
                } finally {
                    // Runs on every exit, normal or by exception, so a later start can submit a
                    // fresh loop; onDisconnect then fails a waiting check or tells the server
                    // callback.
                    mIsRunning = false;
                    LogWrapper.d("onDisconnect...");
                    onDisconnect();
                }
            });
        } catch (Exception e) {
            this.mIsRunning = false;
        }
    }


    public void stop() {
        ThreadUtils.runOnBackground(this::realStop);
    }

    public void realStop() {
        // Cleared before disconnecting so that, once the inner loop sees the connection gone, the
        // outer loop ends instead of connecting again.
        shouldRun = false;
        if (this.isConnected()) {
            disconnect();
            reset();
        }

    }

    public void fireChannelRead(Object data) {
        if (data != null) {
            pipeline.fireChannelRead(data);
        }
    }

    public void fireChannelWrite(Object data) {
        if (data != null) {
            // Null is dropped; otherwise the write starts at the pipeline tail on a background
            // thread, so the caller does not wait for it.
            ThreadUtils.runOnBackground(() -> pipeline.fireChannelWrite(data));
        }
    }

    public void clientCallback(Object data) {
        if (mClientCallback != null) {
            mClientCallback.callback(data);
        }
    }

    public void callback(Object data) {
        clientCallback(data);
    }

    public void onFailure(String message) {
        if (mClientCallback != null) {
            mClientCallback.onFailure(message);
        }
    }

    /**
     * Blocks the caller until another thread calls onConnected or onDisconnect while the temporary
     * callback is set; it sends nothing itself. An interrupt ends the wait, returns false unless
     * onResult already ran, and sets the thread's interrupt flag again.
     */
    public boolean checkConnected() {
        final boolean[] result = {false};
        CountDownLatch countDownLatch = new CountDownLatch(1);
        checkCallback = new CheckCallback() {
            @Override
            public void onResult(boolean connected) {
                result[0] = connected;
                countDownLatch.countDown();
            }
        };
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LogWrapper.e("Await failed", e);
            Thread.currentThread().interrupt();
        }
        checkCallback = null;
        LogWrapper.v("Check connection result: " + result[0]);
        return result[0];
    }

    /**
     * For Client, sends a connection check command and marks the check as pending
     * For Server, reports the connection as established directly
     */
    public void onCheckConnect() {
        if (isServer) {
            onConnected();
        } else {
            // type 8: connection check command
            channelPreHandler.sendCommand(new PackMsg.Builder().setType(PackMsg.PACK_TYPE_CONNECT).build().toByteArray());
            // Records the send time so ConnectionChecker.isTimedOut can expire the check unless
            // onConnected resets it first.
            ConnectionChecker.markSent();
        }
    }

    public void onConnected() {
        ConnectionChecker.reset();
        if (checkCallback != null) {
            checkCallback.onResult(true);
        } else if (mServerCallback != null) {
            mServerCallback.onConnect();
        }
    }

    public void onDisconnect() {
        if (checkCallback != null) {
            checkCallback.onResult(false);
        } else if (mServerCallback != null) {
            mServerCallback.onDisconnect();
        }
    }

    @Override
    public void onError(Exception exception) {
        if (mServerCallback != null) {
            mServerCallback.onError(exception);
        }
    }

    public void sendPackedData(Object data, String responseId) {
        if (channelPreHandler != null) {
            channelPreHandler.sendPackedData(data, responseId);
        }
    }

    public void initChannelPreHandler() {
        if (channelPreHandler != null) {
            channelPreHandler.init();
        }
    }

    private interface CheckCallback {
        void onResult(boolean result);
    }
}
