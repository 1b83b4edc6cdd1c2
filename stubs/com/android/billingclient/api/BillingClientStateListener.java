// Stand-in for the store's billing library's BillingClientStateListener (the billing service is not on
// these machines): told when BillingClient.startConnection has finished.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
