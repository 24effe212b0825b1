/*
 * Holds a billing response code with its message. The constructor appends the code to the message,
 * so new IabResult(1, "Canceled") gives "Canceled (response: 1)", which toString prefixes with
 * "IabResult: ". Only code 0 counts as success; every other code, including user cancel, is a
 * failure.
 */
package com.caldaza.utils.iab;

/**
 * The result of a billing operation: the billing response code and its message.
 */
public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
}
