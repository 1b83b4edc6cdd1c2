// Stand-in for the store's billing library's BillingFlowParams (the billing service is not on these
// machines): what a purchase flow is for; the stand-in's flow ends cancelled whatever it is.
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The SkuDetails is dropped here; the library keeps it for the flow.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
