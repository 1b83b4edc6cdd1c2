// Stand-in for the store's billing library's BillingClient (the store's billing service is not on these
// machines): it connects at once, prices the products of catalogue.json beside it, finds only the
// purchases that a test recorded with addPurchase (none, so the user is unpaid), and every purchase
// flow ends cancelled by the user. Results arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Records nothing and returns the builder; the real method turns on support for pending
         * purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final String PURCHASES = "billing_stand_in_purchases";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences purchases;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.purchases = context.getApplicationContext().getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the store records a purchase (its JSON, as Purchase reads it) of the given type. */
    public static void addPurchase(Context context, String skuType, String purchaseJson) {
        SharedPreferences store = context.getApplicationContext().getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
        try {
            JSONArray list = new JSONArray(store.getString(skuType, "[]")).put(new JSONObject(purchaseJson));
            store.edit().putString(skuType, list.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Marks the client ready at once and always reports OK; the real client connects to the
        // Play service asynchronously and can report a failure.
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        // Products are priced from a catalogue.json resource beside this class instead of the
        // store.
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            JSONArray catalogue = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < catalogue.length(); i++) {
                SkuDetails details = new SkuDetails(catalogue.getJSONObject(i).toString());
                if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) found.add(details);
            }
        } catch (Exception e) {
            main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE), null));
            return;
        }
        main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(purchases.getString(params.productType, "[]"));
            for (int i = 0; i < list.length(); i++) found.add(new Purchase(list.getJSONObject(i).toString(), ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        try {
            for (String type : new String[]{SkuType.INAPP, SkuType.SUBS}) {
                JSONArray list = new JSONArray(purchases.getString(type, "[]"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject purchase = list.getJSONObject(i);
                    if (params.purchaseToken.equals(purchase.optString("purchaseToken"))) purchase.put("acknowledged", true);
                }
                purchases.edit().putString(type, list.toString()).apply();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    /** The store's purchase sheet opens; the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase sheet opens: the listener always gets USER_CANCELED with an empty list,
        // while the call itself returns OK. The real flow shows Google Play's purchase screen and
        // reports what the user did.
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), new ArrayList<>()));
        return new BillingResult(BillingResponseCode.OK);
    }
}
