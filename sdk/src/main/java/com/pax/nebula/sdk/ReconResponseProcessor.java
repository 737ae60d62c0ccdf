/*
 * Process-wide singleton that keeps only the latest TransferMsg.Response and the latest ack uuid.
 * Each sits in a capacity-1 SmartDiscardingQueue, so a later save overwrites the earlier one.
 * Reads use peek, so a stored value stays until it is replaced. It also holds a plain counter,
 * funcNum, which starts at 1 and is set and read by callers.
 */
package com.pax.nebula.sdk;

import com.pax.nebula.sdk.transfer.TransferMsg;

public class ReconResponseProcessor {

    private final SmartDiscardingQueue<TransferMsg.Response> responseQueue;
    private final SmartDiscardingQueue<String> uuidQueue;

    /**
     * 单例持有者
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and
         * class-initialization locking makes that creation thread-safe.
         */
        static final ReconResponseProcessor INSTANCE = new ReconResponseProcessor();
    }

    /**
     * 单例对外接口
     * @return 单例对象
     */
    public static ReconResponseProcessor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 私有构造方法
     */
    private ReconResponseProcessor() {
        System.out.println("ReconResponseProcessor-new instance");
        // 初始化容量为1的智能丢弃队列（只保留最新一条数据）
        responseQueue = new SmartDiscardingQueue<>(1);
        uuidQueue = new SmartDiscardingQueue<>(1);
    }


    /**
     * 收款流程之前的请求次数
     */
    private int funcNum = 1;


    /**
     * 保存对应id的response
     * @param response 接收到的response
     */
    public void saveTheResponse(TransferMsg.Response response) {
        System.out.println("ReconResponseProcessor-saveTheResponse = " + response.getId());
        // 添加数据
        responseQueue.offer(response);
    }

    /**
     * 获取response
     */
    public TransferMsg.Response getTheResponse() {
        // Peek does not remove, so repeated calls return the same response, or null before any
        // save.
        return responseQueue.peek();
    }

    /**
     * 保存ack的时候给的uuid
     * @param uuid 待保存的uuid
     */
    public void saveUUID(String uuid) {
        System.out.println("ReconResponseProcessor-saveUUID = " + uuid);
        // 添加数据
        uuidQueue.offer(uuid);
    }

    /**
     * 获取uuid
     */
    public String getUUID() {
        // Returns null until saveUUID has been called; after that, the most recently saved uuid.
        return uuidQueue.peek();
    }


    /**
     * 获取funcNum
     * @return funcNum
     */
    public int getFuncNum() {
        System.out.println("ReconResponseProcessor-funcNum = " + funcNum);
        return funcNum;
    }

    public void setFuncNum(int funcNum) {
        this.funcNum = funcNum;
    }
}
