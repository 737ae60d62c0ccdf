/*
 * Singleton that reports the outcome of a payment-response ack to a registered listener. Static
 * volatile fields share the waiting flag, start time and result across threads. actionInvoke
 * clears isWaiting, then passes the static paymentPkg and the ack outcome to the listener.
 */
package com.pax.nebula.sdk;

import android.util.Log;

public class RespAckCheck {
    // 等待标识（多线程可见性）
    public static volatile boolean isWaiting = false;

    public static volatile boolean actualResult = false;

    // 等待开始时间
    public static volatile long waitingStartTime;

    public static String responseId;
    public static String paymentPkg;

    // 全局成员变量：声明时不初始化
    private InvokeListener invokeListener;

    private RespAckCheck() {
    }

    /**
     * 单例持有者类：负责懒加载和安全初始化
     */
    private static class SingletonHolder {
        private static final RespAckCheck INSTANCE = new RespAckCheck(); // 实际实例化
    }

    /**
     * 自定义接口（在类内部定义）
     */
    interface InvokeListener {
        void onResult(String packageName, boolean isSuccess);
    }

    /**
     * 获取单例实例（静态全局访问点）
     */
    public static RespAckCheck getInstance() {
        return SingletonHolder.INSTANCE; // 首次调用时初始化
    }


    // API调用
    public void actionInvoke(boolean ackSuccess) {
        Log.i("RespAckCheck", "actionInvoke ackSuccess = " + ackSuccess);
        // Cleared before the callback, so waiters stop waiting even when no listener is
        // registered.
        isWaiting = false;
        // 回调结果：ackSuccess为true表示成功，false表示失败
        if (invokeListener != null){
            invokeListener.onResult(RespAckCheck.paymentPkg, ackSuccess);
        }
    }

    public void setInvokeListener(InvokeListener invokeListener) {
        this.invokeListener = invokeListener;
    }
}
