// Stand-in for the 3DS SDK (not served): a challenge that broke the 3DS protocol.
package com.wibmo.threeds2.sdk.event;

public final class ProtocolErrorEvent {
    private final String sdkTransactionID;
    private final ErrorMessage errorMessage;

    public ProtocolErrorEvent(String sdkTransactionID, ErrorMessage errorMessage) {
        this.sdkTransactionID = sdkTransactionID;
        this.errorMessage = errorMessage;
    }

    public String getSdkTransactionID() { return sdkTransactionID; }
    public ErrorMessage getErrorMessage() { return errorMessage; }
}
