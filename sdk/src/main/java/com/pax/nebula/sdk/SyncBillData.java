/*
 * One bill line with name, quantity and amount, kept under @DoNotProguard so its field names serve
 * as JSON keys.
 */
package com.pax.nebula.sdk;

/**
 * One item of a synchronized bill.
 */
@DoNotProguard
public class SyncBillData {

    /**
     * 商品名称
     */
    private String name;

    /**
     * 数量
     */
    private int number;

    /**
     * 金额
     */
    private long amount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * A whole-number long; no unit or scale is applied here.
     */
    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
