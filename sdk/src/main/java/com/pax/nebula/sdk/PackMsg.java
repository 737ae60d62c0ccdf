/*
 * Builds and serializes framed protocol packets. Builder picks the parameter number, data, length
 * and end byte for the chosen packet type and computes an XOR LRC over everything before it.
 * PackMsg holds the result and lays it out as STX, version, parameter number, frame number,
 * length, data, LRC, ETX. The PA_NO arrays are the two-byte parameter numbers written into the
 * frame, which PackUtils matches on the receive side. With empty data a frame is 10 bytes.
 */
package com.pax.nebula.sdk;

import java.util.Objects;

/**
 * 数据包结构
 * <ul>
 * <li><b>STX:</b>数据包起始序号, byte, control code, fixed to STX</li>
 * <li><b>Version:</b>版本号, byte, control code, fixed to 01</li>
 * <li><b>parameter No:</b>参数编号, 2 byte, parameter code</li>
 * <li><b>frame No:</b>帧序号, 2 byte, parameter code</li>
 * <li><b>Len:</b>交易数据长度, 2 byte, parameter code</li>
 * <li><b>Data:</b>数据包, n byte, parameter code</li>
 * <li><b>ETX:</b>数据包结束符, byte, control code, fixed to ETX</li>
 * <li><b>LRC crc:</b>STX到ETX之前的XOR, 1 byte</li>
 * </ul>
 * <p>
 * 解包流程
 * <ul>
 * <li>STX 和 ETX 判断</li>
 * <li>LRC 校验结果是否一致</li>
 * </ul>
 * </p>
 * <p>
 * 打包流程
 * <ul>
 * <li>封装Data数据</li>
 * <li>取出数据长度和帧序号</li>
 * <li>STX, Version数据生成</li>
 * <li>生成CRC</li>
 * <li>封装数据包</li>
 * </ul>
 * </p>
 */

@DoNotProguard
public class PackMsg {
    public static final String TAG = "PackMsg";

    /**
     * Type codes only steer Builder.build and are never written into the frame; on the wire the
     * parameter number stands for the type.
     */
    public static final byte PACK_TYPE_ACK = 0x01;      //ACK数据包
    public static final byte PACK_TYPE_NAK = 0x02;      //NAK数据包
    public static final byte PACK_TYPE_REQUEST = 0x03;  //REQUEST数据包
    public static final byte PACK_TYPE_LOSE = 0x04;     //LOSE数据包
    public static final byte PACK_TYPE_DATA = 0x05;     //DATA数据包
    public static final byte PACK_TYPE_UPDATE = 0x06;   //UPDATE数据包
    public static final byte PACK_TYPE_CANCEL = 0x07;   //CANCEL数据包命令
    public static final byte PACK_TYPE_CONNECT = 0x08;  //CONNECT数据包命令

    public static final byte STX = 0x02;                //数据包起始序号
    public static final byte ETX = 0x03;                //数据包结束符
    /**
     * Only DATA packets keep an end byte set through setETX; every other type in build resets it
     * to ETX.
     */
    public static final byte ETX_MORE = 0x17;           //数据包结束符-数据未结束
    public static final byte VERSION = 0x01;            //版本号
    public static final byte ACK_DATA = 0x06;           //ACK数据包数据
    public static final byte NAK_DATA = 0x15;           //NAK数据包数据
    /**
     * Default frame number for every builder unless setFrNo replaces it; PackUtils.isACKAndData
     * also compares against these two bytes.
     */
    public static final byte[] FR_NO = new byte[]{0x00, 0x01}; //帧序号

    /**
     * ACK and NAK share parameter number 00 00, so PackUtils tells them apart only by the data
     * byte, ACK_DATA or NAK_DATA.
     */
    public static final byte[] PA_NO_ACK = new byte[]{0x00, 0x00}; //ACK数据包
    public static final byte[] PA_NO_NAK = new byte[]{0x00, 0x00}; //NAK数据包
    public static final byte[] PA_NO_REQUEST = new byte[]{0x00, 0x01}; //REQUEST数据包
    public static final byte[] PA_NO_LOSE = new byte[]{0x00, 0x02}; //LOSE数据包命令
    /**
     * 0x03E8 is 1000; used for DATA packets only when setPaNo was not called.
     */
    public static final byte[] PA_NO_DATA = new byte[]{(byte) 0x03, (byte) 0xe8}; //DATA数据包命令
    public static final byte[] PA_NO_UPDATE = new byte[]{0x00, 0x03}; //UPDATE数据包命令
    public static final byte[] PA_NO_CANCEL = new byte[]{0x00, 0x04}; //CANCEL数据包命令
    public static final byte[] PA_NO_CONNECT = new byte[]{0x00, 0x05}; //CONNECT数据包命令

    private final byte mStx;         // 数据包起始序号
    private final byte mVersion;     // 版本号
    private final byte[] mPaNo;        // 参数编号
    private final byte[] mFrNo;        // 帧序号
    private final byte[] mLen;         // 交易数据长度
    private final byte[] mData;        // 交易数据
    private final byte mLrc;         // LRC校验结果
    private final byte mEtx;         // 数据包结束符

    /**
     * Arrays from the builder are stored without copying, so an array passed to setData stays
     * shared with this packet.
     */
    public PackMsg(Builder builder) {
        this.mStx = STX;
        this.mVersion = builder.version;
        this.mPaNo = builder.paNo;
        this.mFrNo = builder.frNo;
        this.mLen = builder.len;
        this.mData = builder.data;
        this.mLrc = builder.lrc;
        this.mEtx = builder.etx;
    }

    @Override
    public String toString() {
        return "PackMsg{" +
                "stx=" + ByteUtils.byte2Hex(new byte[]{mStx}) +
                ", version=" + ByteUtils.byte2Hex(new byte[]{mVersion}) +
                ", paNo=" + ByteUtils.byte2Hex(mPaNo) +
                ", frNo=" + ByteUtils.byte2Hex(mFrNo) +
                ", len=" + ByteUtils.byte2Hex(mLen) +
                ", data=" + ByteUtils.byte2Hex(mData) +
                ", lrc=" + ByteUtils.byte2Hex(new byte[]{mLrc}) +
                ", etx=" + ByteUtils.byte2Hex(new byte[]{mEtx}) +
                '}';
    }

    /**
     * 获取打包结果
     *
     * @return 打包结果
     */
    public byte[] toByteArray() {
        // Only the first two bytes of paNo, frNo and len are read. The LRC goes before ETX, which
        // is where PackUtils.checkPack reads it, at length - 2.
        byte[] msgHead = new byte[]{mStx, mVersion, mPaNo[0], mPaNo[1], mFrNo[0], mFrNo[1], mLen[0], mLen[1]};
        byte[] msgTail = new byte[]{mLrc, mEtx};
        return ByteUtils.byteMerger(ByteUtils.byteMerger(msgHead, mData), msgTail);
    }

    static class Builder {
        private final byte stx = STX;
        private byte version = VERSION;
        private byte[] paNo;
        private byte[] frNo = FR_NO;
        private byte[] len;
        private byte[] data = new byte[0];
        private byte lrc;
        private byte etx = ETX;
        /**
         * Defaults to ACK, so build() without setType yields the fixed 11-byte ACK frame 02 01 00
         * 00 00 01 00 01 06 05 03.
         */
        private byte type = PACK_TYPE_ACK;

        /**
         * 设置数据包类型
         *
         * @param type 数据包类型
         */
        public Builder setType(byte type) {
            this.type = type;
            return this;
        }

        /**
         * 设置Data数据
         *
         * @param data 数据
         */
        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setVersion(byte version) {
            this.version = version;
            return this;
        }

        public Builder setFrNo(byte[] frNo) {
            this.frNo = frNo;
            return this;
        }

        public Builder setPaNo(byte[] paNo) {
            this.paNo = paNo;
            return this;
        }

        public Builder setETX(byte etx) {
            this.etx = etx;
            return this;
        }

        /**
         * XORs every byte from STX through data, the same span PackUtils.calcLrc covers; for the
         * ACK frame 02^01^00^00^00^01^00^01^06 gives 0x05.
         */
        private byte computeLrc() {
            byte lrc = this.stx;
            lrc ^= this.version;
            for (byte byteTemp : this.paNo) {
                lrc ^= byteTemp;
            }
            for (byte byteTemp : this.frNo) {
                lrc ^= byteTemp;
            }
            for (byte byteTemp : this.len) {
                lrc ^= byteTemp;
            }
            for (byte byteTemp : this.data) {
                lrc ^= byteTemp;
            }
            return lrc;
        }

        public PackMsg build() {
            // Fixed-content types overwrite any paNo, data and end byte set earlier; REQUEST keeps
            // the caller's data, and DATA keeps the caller's data, paNo and end byte.
            switch (type) {
                case PACK_TYPE_ACK:
                    paNo = PA_NO_ACK;
                    data = new byte[]{ACK_DATA};
                    len = new byte[]{0x00, 0x01};
                    this.etx = ETX;
                    break;
                case PACK_TYPE_NAK:
                    paNo = PA_NO_NAK;
                    data = new byte[]{NAK_DATA};
                    len = new byte[]{0x00, 0x01};
                    this.etx = ETX;
                    break;
                case PACK_TYPE_REQUEST:
                    paNo = PA_NO_REQUEST;
                    // Big-endian 16-bit length: 300 data bytes give 01 2C; for longer data only
                    // the low 16 bits are kept.
                    len = new byte[]{(byte) (data.length >> 8), (byte) data.length};
                    this.etx = ETX;
                    break;
                case PACK_TYPE_LOSE:
                    paNo = PA_NO_LOSE;
                    len = new byte[]{0x00, 0x00};
                    data = new byte[]{};
                    this.etx = ETX;
                    break;
                case PACK_TYPE_DATA:
                    if (paNo == null) {
                        paNo = PA_NO_DATA;
                    }
                    len = new byte[]{(byte) (data.length >> 8), (byte) data.length};
                    break;
                case PACK_TYPE_UPDATE:
                    paNo = PA_NO_UPDATE;
                    len = new byte[]{0x00, 0x00};
                    data = new byte[]{};
                    this.etx = ETX;
                    break;
                case PACK_TYPE_CANCEL:
                    paNo = PA_NO_CANCEL;
                    len = new byte[]{0x00, 0x00};
                    data = new byte[]{};
                    this.etx = ETX;
                    break;
                case PACK_TYPE_CONNECT:
                    paNo = PA_NO_CONNECT;
                    data = new byte[]{0x02};
                    len = new byte[]{0x00, 0x01};
                    this.etx = ETX;
                    break;
                default:
                    break;
            }
            // The LRC must be computed after the switch, because the switch can still replace
            // paNo, len and data.
            this.lrc = computeLrc();
            return new PackMsg(this);
        }
    }
}
