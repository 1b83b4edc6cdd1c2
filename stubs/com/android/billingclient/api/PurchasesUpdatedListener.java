// Stand-in for the store's billing library's PurchasesUpdatedListener (the billing service is not on
// these machines): gets the end of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
