/*
 * Plain bean holding a list of bill entries together with a currency code and an sn, each stored
 * as given.
 */
package com.pax.nebula.bean;

import com.pax.nebula.sdk.SyncBillData;

import java.util.List;

public class SyncBillRequest  {

    /**
     * The getter returns this same list reference, so callers share it; it stays null until set.
     */
    private List<SyncBillData> list;

    private String currencyCode;

    private String sn;

    public List<SyncBillData> getList() {
        return list;
    }

    public void setList(List<SyncBillData> list) {
        this.list = list;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

   
}
