/*
 * Holds one queued payload with an id, the time it was last sent and an optional response id, and
 * can tell whether that send time is older than a given age.
 */
package com.pax.nebula.sdk;

@DoNotProguard
class Packet {
    private long mId;
    private long mLastSendTime;
    private byte[] mData;
    private String respId;

    /**
     * Leaves id and last send time at 0, so isExpire on such a packet measures from the epoch.
     */
    public Packet(byte[] data) {
        this.mData = data;
    }

    public Packet(long id, long lastSendTime, byte[] data) {
        this.mId = id;
        this.mLastSendTime = lastSendTime;
        this.mData = data;
    }

    /**
     * True only when strictly more than valid ms have passed since mLastSendTime: sent at 1000 and
     * checked at 1500 with valid 400 gives 500 > 400, so true; valid 500 gives false.
     */
    public boolean isExpire(long valid) {
        return System.currentTimeMillis() - mLastSendTime > valid;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getLastSendTime() {
        return mLastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.mLastSendTime = lastSendTime;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public String getRespId() {
        return respId;
    }

    public void setRespId(String respId) {
        this.respId = respId;
    }
}
