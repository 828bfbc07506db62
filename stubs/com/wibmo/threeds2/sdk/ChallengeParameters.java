// Stand-in for the 3DS SDK (not served): the ids and ACS content of a challenge, from the 3DS
// server's answer.
package com.wibmo.threeds2.sdk;

public final class ChallengeParameters {
    private String threeDSServerTransactionID;
    private String acsTransactionID;
    private String acsRefNumber;
    private String acsSignedContent;

    public String getThreeDSServerTransactionID() { return threeDSServerTransactionID; }
    public void setThreeDSServerTransactionID(String id) { this.threeDSServerTransactionID = id; }
    public String getAcsTransactionID() { return acsTransactionID; }
    public void setAcsTransactionID(String acsTransactionID) { this.acsTransactionID = acsTransactionID; }
    public String getAcsRefNumber() { return acsRefNumber; }
    public void setAcsRefNumber(String acsRefNumber) { this.acsRefNumber = acsRefNumber; }
    public String getAcsSignedContent() { return acsSignedContent; }
    public void setAcsSignedContent(String acsSignedContent) { this.acsSignedContent = acsSignedContent; }
}
