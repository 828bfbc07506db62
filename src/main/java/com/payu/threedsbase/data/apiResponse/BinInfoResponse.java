/*
 * A plain bean for the result of ApiLayer.fetchBinInfo. Each field has only a getter and setter,
 * with no checks or conversion, so every String field stays null, and each int field 0, until
 * something sets it.
 */
package com.payu.threedsbase.data.apiResponse;

/**
 * The card details the BIN lookup returns. messageVersion is the 3DS version the issuer supports.
 */
public class BinInfoResponse {
    private String cardType;
    /**
     * isDomestic and atmPinCard are held as text, not booleans.
     */
    private String isDomestic;
    private String atmPinCard;
    private String issuingBank;
    private String bin;
    private String category;
    /**
     * otpOnTheFly and siSupported are ints, so an unset value reads as 0, never null.
     */
    private int otpOnTheFly;
    private int siSupported;
    private String messageVersion;

    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getIsDomestic() { return isDomestic; }
    public void setIsDomestic(String isDomestic) { this.isDomestic = isDomestic; }
    public String getAtmPinCard() { return atmPinCard; }
    public void setAtmPinCard(String atmPinCard) { this.atmPinCard = atmPinCard; }
    public String getIssuingBank() { return issuingBank; }
    public void setIssuingBank(String issuingBank) { this.issuingBank = issuingBank; }
    public String getBin() { return bin; }
    public void setBin(String bin) { this.bin = bin; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public int getOtpOnTheFly() { return otpOnTheFly; }
    public void setOtpOnTheFly(int otpOnTheFly) { this.otpOnTheFly = otpOnTheFly; }
    public int getSiSupported() { return siSupported; }
    public void setSiSupported(int siSupported) { this.siSupported = siSupported; }
    public String getMessageVersion() { return messageVersion; }
    public void setMessageVersion(String messageVersion) { this.messageVersion = messageVersion; }
}
