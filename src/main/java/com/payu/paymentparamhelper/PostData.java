package com.payu.paymentparamhelper;

/**
 * A built post body: status "SUCCESS" with the body as result, or "ERROR" with its code and text.
 */
public class PostData {
    /**
     * The status decides which of the other two matters. As PaymentPostParams builds it, code is 0
     * on success and result holds the body or the error text.
     */
    private final String status;
    private final int code;
    private final String result;

    public PostData(String status, int code, String result) {
        this.status = status;
        this.code = code;
        this.result = result;
    }

    public String getStatus() { return status; }
    public int getCode() { return code; }
    public String getResult() { return result; }
}
