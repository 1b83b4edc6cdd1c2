// Stand-in for the store's billing library's AcknowledgePurchaseResponseListener (the billing service is
// not on these machines): gets the result of BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
