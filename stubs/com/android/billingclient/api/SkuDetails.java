// Stand-in for the store's billing library's SkuDetails (the billing service is not on these machines):
// a product of the stand-in's catalogue.json, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final String json;
    private final JSONObject fields;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.fields = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSku() {
        return fields.optString("productId");
    }

    public String getType() {
        return fields.optString("type");
    }

    public long getPriceAmountMicros() {
        return fields.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return fields.optString("price_currency_code");
    }
}
