package com.pax.nebula.sdk;

/**
 * 提供强制休眠接口的封装
 */
interface Sleeper {

    /**
     * 强制休眠
     *
     * @param millis 休眠毫秒数
     */
    void sleep(long millis);
}
