package com.pax.nebula.bean;

/**
 * The amounts of a payment request, read to check that none is negative.
 */
public class Parm {
    private long amount;
    private long tipAmount;
    private String currencyCode;
    private int voucherNo;

    public Parm(long amount, long tipAmount, String currencyCode, int voucherNo) {
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.currencyCode = currencyCode;
        this.voucherNo = voucherNo;
    }

    public long getAmount() {
        return amount;
    }

    public long getTipAmount() {
        return tipAmount;
    }
}
