package com.pax.nebula.sdk;

/**
 * 协议的相关常量
 */
class ProtocolConstants {
    /**
     * 返回应答
     */
    public static final byte[] ACK = { 6, 13, 13, 10, 13, 10, 10 };

    /**
     * 连接检查
     */
    public static final byte[] CHECK_CONNECTION = { 7, 13, 13, 10, 13, 10, 10 };

    /**
     * 分隔符
     */
    public static final byte[] DELIMITER = { 13, 13, 10, 13, 10, 10 };
    //连接时能接收的数据大小最小缓冲值80k
    public static final int MINIMUM_BUFF = 80 * 1024;
    //连接时能接收的数据大小最大缓冲值5M
    public static final int MAXIMUM_BUFFER_SIZE = 5 * 1024 * 1024;
    //ACK响应超时时间5秒
    public static final int ACK_TIMEOUT = 5000;
    //读数据异常
    public static final String READ_FAILURE = "Read Failure";
    //发送数据异常
    public static final String WRITE_FAILURE = "Write buffer Failure";
    //ACK响应超时
    public static final String ACK_RESPONSE_TIMEOUT = "ACK_RESPONSE_TIMEOUT";
    //最小写超时时间
    public static final int MINIMUM_WRITE_TIMEOUT = 11;
    //最小写间隔
    public static final int MINIMUM_INTERVAL = 50;
    //默认超时
    public static final int DEFAULT_TIMEOUT = 20000;
}
