/*
 * Holds one payment request as plain mutable fields, each with a getter and setter and no logic.
 * HashStringHelper reads key, txnId, amount, productInfo, firstName and email from it to build the
 * payment hash string, so those must be set before hashing. Nothing checks a value, and unset
 * fields stay null.
 */
package com.payu.paymentparamhelper;

import com.payu.paymentparamhelper.threeDS2Params.SDKInfo;

/**
 * A card payment: the merchant's fields, the card, and the 3DS data the client adds.
 */
public class PaymentParams {
    private String key;
    private String txnId;
    /**
     * Text, placed verbatim in the hash string: "10" and "10.00" give different strings, and an
     * unset amount appears there as "null".
     */
    private String amount;
    private String productInfo;
    private String firstName;
    private String email;
    private String surl;
    private String furl;
    private String hash;
    private String cardNumber;
    private String nameOnCard;
    private String cvv;
    private String expiryMonth;
    private String expiryYear;
    private String cardBin;
    private String cardToken;
    /**
     * Typed as Object, so any value is accepted and the class puts no shape on it.
     */
    private Object siParams;
    private SDKInfo sdkInfo;
    private String sdkPlatformData;
    private String threeDSVersion;

    /**
     * Each setter stores the given reference as is and each getter returns it; nothing copies,
     * trims or validates.
     */
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTxnId() { return txnId; }
    public void setTxnId(String txnId) { this.txnId = txnId; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getProductInfo() { return productInfo; }
    public void setProductInfo(String productInfo) { this.productInfo = productInfo; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getSurl() { return surl; }
    public void setSurl(String surl) { this.surl = surl; }
    public String getFurl() { return furl; }
    public void setFurl(String furl) { this.furl = furl; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public String getNameOnCard() { return nameOnCard; }
    public void setNameOnCard(String nameOnCard) { this.nameOnCard = nameOnCard; }
    public String getCvv() { return cvv; }
    public void setCvv(String cvv) { this.cvv = cvv; }
    public String getExpiryMonth() { return expiryMonth; }
    public void setExpiryMonth(String expiryMonth) { this.expiryMonth = expiryMonth; }
    public String getExpiryYear() { return expiryYear; }
    public void setExpiryYear(String expiryYear) { this.expiryYear = expiryYear; }
    public String getCardBin() { return cardBin; }
    public void setCardBin(String cardBin) { this.cardBin = cardBin; }
    public String getCardToken() { return cardToken; }
    public void setCardToken(String cardToken) { this.cardToken = cardToken; }
    public Object getSiParams() { return siParams; }
    public void setSiParams(Object siParams) { this.siParams = siParams; }
    public SDKInfo getSdkInfo() { return sdkInfo; }
    public void setSdkInfo(SDKInfo sdkInfo) { this.sdkInfo = sdkInfo; }
    public String getSdkPlatformData() { return sdkPlatformData; }
    public void setSdkPlatformData(String sdkPlatformData) { this.sdkPlatformData = sdkPlatformData; }
    public String getThreeDSVersion() { return threeDSVersion; }
    public void setThreeDSVersion(String threeDSVersion) { this.threeDSVersion = threeDSVersion; }
}
