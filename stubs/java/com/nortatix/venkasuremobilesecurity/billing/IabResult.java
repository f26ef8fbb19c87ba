/*
 * Stand-in for the in-app billing helper's result (the app store's billing service cannot be had
 * on this host). Only the members that LicenseManager and UpgradeScreen call.
 */
package com.nortatix.venkasuremobilesecurity.billing;

public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Returns the message as passed; the real result appends the response description to it.
     */
    public String getMessage() {
        return message;
    }
}
