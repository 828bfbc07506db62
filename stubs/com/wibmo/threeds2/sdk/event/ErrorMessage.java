// Stand-in for the 3DS SDK (not served): a 3DS protocol error message.
package com.wibmo.threeds2.sdk.event;

public final class ErrorMessage {
    private final String errorCode;
    private final String errorDescription;

    public ErrorMessage(String errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public String getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
}
