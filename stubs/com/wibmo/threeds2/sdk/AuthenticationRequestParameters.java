// Stand-in for the 3DS SDK (not served): what a transaction gives the 3DS server for the
// authentication request. The device data is Base64 JSON (the real SDK encrypts it for the
// directory server); the ephemeral key is a fresh P-256 key as a JSON web key.
package com.wibmo.threeds2.sdk;

public final class AuthenticationRequestParameters {
    private final String deviceData;
    private final String sdkTransactionID;
    private final String sdkAppID;
    private final String sdkReferenceNumber;
    private final String sdkEphemeralPublicKey;
    private final String messageVersion;

    AuthenticationRequestParameters(String deviceData, String sdkTransactionID, String sdkAppID,
                                    String sdkReferenceNumber, String sdkEphemeralPublicKey, String messageVersion) {
        this.deviceData = deviceData;
        this.sdkTransactionID = sdkTransactionID;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.messageVersion = messageVersion;
    }

    public String getDeviceData() { return deviceData; }
    public String getSdkTransactionID() { return sdkTransactionID; }
    public String getSdkAppID() { return sdkAppID; }
    public String getSdkReferenceNumber() { return sdkReferenceNumber; }
    /** {"kty":"EC","crv":"P-256","x":...,"y":...}, coordinates Base64url. */
    public String getSdkEphemeralPublicKey() { return sdkEphemeralPublicKey; }
    public String getMessageVersion() { return messageVersion; }
}
