// Stand-in for the store's billing library's SkuDetailsResponseListener (the billing service is not on
// these machines): gets the products that BillingClient.querySkuDetailsAsync found.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
