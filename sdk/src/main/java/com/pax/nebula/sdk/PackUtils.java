/*
 * Receive-side checks for frames laid out as PackMsg builds them. checkPack validates the start
 * byte, the end byte (ETX or ETX_MORE) and the LRC. The is* methods classify a frame by its
 * parameter number and data bytes, and they do not repeat those framing checks. isConnectFrame
 * also stores a function number in ReconResponseProcessor, so calling it changes shared state.
 */
package com.pax.nebula.sdk;

public class PackUtils {

    /**
     * 对数据包进行检测
     *
     * @param receiveData 数据包
     * @return 是否满足打包规范
     */
    public static boolean checkPack(byte[] receiveData) {
        // 判断数据最小长度
        if (receiveData == null || receiveData.length < 10) {
            // Ten bytes is the smallest valid frame: an 8-byte header plus LRC and ETX, with no
            // data.
            return false;
        }
        // 判断STX和ETX
        if (receiveData[0] != PackMsg.STX || (receiveData[receiveData.length - 1] != PackMsg.ETX && receiveData[receiveData.length - 1] != PackMsg.ETX_MORE)) {
            return false;
        }
        // LRC校验结果是否一致
        return calcLrc(receiveData) == receiveData[receiveData.length - 2];
    }

    /**
     * 是否为ACK
     *
     * @param receiveData 数据包
     * @return 是否为ACK
     */
    public static boolean isACK(byte[] receiveData) {
        if (receiveData == null || receiveData.length < 10) {
            return false;
        }
        // Byte length - 3 is the last data byte, which for a one-byte ACK payload is the whole
        // payload; without this byte the check could not tell ACK from NAK, since both use
        // parameter number 00 00.
        if (receiveData[2] == PackMsg.PA_NO_ACK[0] && receiveData[3] == PackMsg.PA_NO_ACK[1]
                && receiveData[receiveData.length - 3] == PackMsg.ACK_DATA
        ) {
            return true;
        }
        return false;
    }

    /**
     * ack and data1文件传输时一个文件的ack和data一并发送
     */
    public static boolean isACKAndData(byte[] receiveData) {
        if (receiveData == null || receiveData.length < 12) {
            return false;
        }
        // Compares against FR_NO at indexes 6-7 and PACK_TYPE_DATA at index 9, whose values equal
        // the ACK length 00 01 and the ACK LRC 0x05. The first 11 bytes must therefore equal the
        // default ACK frame exactly, and the length floor of 12 requires more bytes after it.
        if (receiveData[0] != PackMsg.STX || receiveData[1] != PackMsg.VERSION || receiveData[2] != PackMsg.PA_NO_ACK[0]
                || receiveData[3] != PackMsg.PA_NO_ACK[1] || receiveData[4] != PackMsg.FR_NO[0]
                || receiveData[5] != PackMsg.FR_NO[1] || receiveData[6] != PackMsg.FR_NO[0]
                || receiveData[7] != PackMsg.FR_NO[1] || receiveData[8] != PackMsg.ACK_DATA || receiveData[9] != PackMsg.PACK_TYPE_DATA
                || receiveData[10] != PackMsg.ETX) {
            return false;
        }
        return true;
    }

    /**
     * 是否为NAK
     *
     * @param receiveData 数据包
     * @return 是否为NAK
     */
    public static boolean isNAK(byte[] receiveData) {
        if (receiveData == null || receiveData.length < 10) {
            return false;
        }
        if (receiveData[2] == PackMsg.PA_NO_NAK[0] && receiveData[3] == PackMsg.PA_NO_NAK[1]
                && receiveData[receiveData.length - 3] == PackMsg.NAK_DATA
        ) {
            return true;
        }
        return false;
    }

    /**
     * 是否为connect帧
     *
     * @param receiveData 数据包
     * @return 是否为connect帧
     */
    public static boolean isConnectFrame(byte[] receiveData) {
        if (receiveData == null || receiveData.length < 10) {
            return false;
        }
        if (receiveData[2] == PackMsg.PA_NO_CONNECT[0] && receiveData[3] == PackMsg.PA_NO_CONNECT[1]
        ) {
            // 长度低字节为0时功能号默认为1，否则取数据首字节
            if (receiveData[7] == 0) {
                ReconResponseProcessor.getInstance().setFuncNum(1);
            } else {
                // Masking with 0xff reads the byte as unsigned, so 0x80 gives 128 instead of -128.
                ReconResponseProcessor.getInstance().setFuncNum(receiveData[8] & 0xff);
            }
            return true;
        }
        return false;
    }

    /**
     * 是否为data帧
     *
     * @param receiveData 数据包
     * @return 是否为data帧
     */
    public static boolean isDataFrame(byte[] receiveData) {
        if (receiveData == null || receiveData.length < 10) {
            return false;
        }
        // Only the default DATA parameter number 03 E8 matches; DATA packets built with another
        // number through setPaNo are not recognized here.
        if (receiveData[2] == PackMsg.PA_NO_DATA[0] && receiveData[3] == PackMsg.PA_NO_DATA[1]
        ) {
            return true;
        }
        return false;
    }

    /**
     * 计算LRC
     *
     * @param paData 需要校验的数据包
     * @return LRC值
     */
    private static byte calcLrc(byte[] paData) {
        // Excludes the last two bytes, the LRC and ETX; for the ACK frame this yields 0x05, equal
        // to its byte at length - 2.
        byte lrc = paData[0];
        for (int i = 1; i < paData.length - 2; i++) {
            lrc ^= paData[i];
        }
        return lrc;
    }
}
