// Stand-in for the store's billing library's PurchasesResponseListener (the billing service is not on
// these machines): gets the purchases that BillingClient.queryPurchasesAsync found.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
