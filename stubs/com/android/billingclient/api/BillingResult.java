// Stand-in for the store's billing library's BillingResult (the billing service is not on these machines):
// the response code of a BillingClient call.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
