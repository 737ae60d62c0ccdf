/*
 * Holds the result fields shared by transaction responses as a plain bean on top of
 * Base.BaseResponse, with a getter and setter per field and a toString that also prints the
 * inherited sdkVersion. Setters store values exactly as given, and nothing here checks, formats or
 * converts them. So amount stays a string and the int fields keep Java's default of 0 until set.
 */
package com.pax.nebula.param;

import org.jetbrains.annotations.NotNull;

/**
 * The result fields that every transaction response shares. They are protected so that subclasses
 * such as QueryStatusParam.Response can print them.
 */
public class TransResponse extends Base.BaseResponse {
    /**
     * <p>Merchant name</p>
     */
    protected String merchantName;
    /**
     * <p>Merchant id</p>
     */
    protected String merchantId;
    /**
     * <p>Terminal id</p>
     */
    protected String terminalId;
    /**
     * <p>Masked card number</p>
     */
    protected String cardNo;
    /**
     * <p>Card type</p>
     */
    protected int cardType;
    /**
     * <p>Voucher number of this transaction</p>
     */
    protected int voucherNo;
    /**
     * <p>Batch number</p>
     */
    protected int batchNo;
    /**
     * <p>Issuer name</p>
     */
    protected String issuerName;
    /**
     * <p>Acquirer name</p>
     */
    protected String acquirerName;
    /**
     * <p>Reference number</p>
     */
    protected String refNo;
    /**
     * <p>Transaction time</p>
     */
    protected String transTime;
    /**
     * <p>Transaction amount</p>
     */
    protected String amount;
    /**
     * <p>Authorization code</p>
     */
    protected String authCode;

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * Returns 0 when never set, the int default, which cannot be told apart from an explicit 0.
     */
    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * Like cardType, this reads 0 until set.
     */
    public int getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(int voucherNo) {
        this.voucherNo = voucherNo;
    }

    /**
     * Also 0 until set.
     */
    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public String getAcquirerName() {
        return acquirerName;
    }

    public void setAcquirerName(String acquirerName) {
        this.acquirerName = acquirerName;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    /**
     * The amount is kept as text exactly as received; no numeric parsing or scale is applied here.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Never null, since string concatenation always yields a string.
     */
    @NotNull
    @Override
    public String toString() {
        // The label is always "Response{", even for subclasses. String fields are wrapped in
        // single quotes and a null one prints as 'null', while the ints print bare; a fresh object
        // prints merchantName='null' and cardType=0. sdkVersion is the field inherited from
        // Base.BaseResponse.
        return "Response{" +
                "sdkVersion=" + sdkVersion +
                ", merchantName='" + merchantName + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", cardType=" + cardType +
                ", voucherNo=" + voucherNo +
                ", batchNo=" + batchNo +
                ", issuerName='" + issuerName + '\'' +
                ", acquirerName='" + acquirerName + '\'' +
                ", refNo='" + refNo + '\'' +
                ", transTime='" + transTime + '\'' +
                ", amount='" + amount + '\'' +
                ", authCode='" + authCode + '\'' +
                '}';
    }
}
