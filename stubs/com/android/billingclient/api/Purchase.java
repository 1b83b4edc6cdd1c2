// Stand-in for the store's billing library's Purchase (the billing service is not on these machines):
// a purchase that a test recorded with BillingClient.addPurchase, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String json;
    private final String signature;
    private final JSONObject fields;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.fields = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(fields.optString("productId")));
    }

    public int getPurchaseState() {
        // A missing purchaseState gives 0 here; the library reads it as purchased.
        return fields.optInt("purchaseState");
    }

    public long getPurchaseTime() {
        return fields.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return fields.optString("purchaseToken");
    }

    public boolean isAutoRenewing() {
        return fields.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return fields.optBoolean("acknowledged");
    }
}
