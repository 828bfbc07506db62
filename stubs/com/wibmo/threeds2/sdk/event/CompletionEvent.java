// Stand-in for the 3DS SDK (not served): the end of a challenge, with the transaction status
// ("Y" authenticated) or the reason it ended without one.
package com.wibmo.threeds2.sdk.event;

public final class CompletionEvent {
    private final String sdkTransactionID;
    private final String transactionStatus;
    private final String error;

    public CompletionEvent(String sdkTransactionID, String transactionStatus, String error) {
        this.sdkTransactionID = sdkTransactionID;
        this.transactionStatus = transactionStatus;
        this.error = error;
    }

    public String getSdkTransactionID() { return sdkTransactionID; }
    public String getTransactionStatus() { return transactionStatus; }
    public String getError() { return error; }
}
