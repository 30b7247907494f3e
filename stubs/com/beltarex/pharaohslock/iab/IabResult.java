// Stand-in for the in-app billing helper's result: a response code and a message; 0 is success.
package com.beltarex.pharaohslock.iab;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return message + " (response: " + response + ")";
    }
}
