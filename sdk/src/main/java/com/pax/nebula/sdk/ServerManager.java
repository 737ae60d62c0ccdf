/*
 * Singleton that owns the one current ServerChannel and replaces it when init is given a device.
 * Both init methods are synchronized on the manager and compare device identifiers ignoring case.
 * A still-connected channel for the same device is kept, and ERR_CONNECTED is returned. Otherwise
 * the old channel is stopped, the thread sleeps 500 ms, a new channel is created and SUCCESS is
 * returned.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerManager {

    private ServerChannel channel;

    private ServerManager() {
    }

    private static class SingletonHolder {
        private static final ServerManager INSTANCE = new ServerManager();
    }

    public static ServerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized int init(@NotNull TransferDevice transferDevice) {
        if (channel != null) {
            String deviceId = transferDevice.getIdentifier();
            String channelId = channel.getIdentifier();
            if (deviceId.equalsIgnoreCase(channelId)) {
                if (channel.isConnected()) {
                    // Before ERR_CONNECTED is reported, the kept channel's processors are reset
                    // through resetProcessorStatus.
                    channel.resetProcessorStatus();

                    LogUtils.d("Same transfer device, connecting");
                    return NebulaCode.ERR_CONNECTED;
                } else {
                    LogUtils.d("Same transfer device, but disconnect");
                }
            } else {
                LogUtils.d("Different transfer device, stop previous channel");
            }

            channel.stop();
            // The 500 ms pause runs while the manager lock is held, so other init, reset or
            // getChannel calls wait for it too.
            SystemUtils.getInstance().sleep(500);

            // A disconnected channel for the same device is also stopped and replaced, not reused.
            channel = null;
        }
        channel = new ServerChannel(transferDevice);
        return NebulaCode.SUCCESS;
    }

    /**
     * Same as the other init, except the kept connected channel is not reset and the given appId
     * is not applied to it.
     */
    public synchronized int init(String appId, @NotNull TransferDevice transferDevice) {
        if (channel != null) {
            String deviceId = transferDevice.getIdentifier();
            String channelId = channel.getIdentifier();
            if (deviceId.equalsIgnoreCase(channelId)) {
                if (channel.isConnected()) {
                    LogUtils.d("Same transfer device, connecting");
                    return NebulaCode.ERR_CONNECTED;
                } else {
                    LogUtils.d("Same transfer device, but disconnect");
                }
            } else {
                LogUtils.d("Different transfer device, stop previous channel");
            }

            channel.stop();
            SystemUtils.getInstance().sleep(500);
            channel = null;
        }
        channel = new ServerChannel(appId, transferDevice);
        return NebulaCode.SUCCESS;
    }


    /**
     * Stops and drops the channel without the pause that init uses; getChannel returns null
     * afterwards.
     */
    public synchronized void reset() {
        if (channel != null) {
            channel.stop();
            channel = null;
        }
    }

    @Nullable
    public synchronized ServerChannel getChannel() {
        return channel;
    }
}
