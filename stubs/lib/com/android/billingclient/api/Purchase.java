// Stand-in for the Google Play Billing client library, which no registry here serves. The store
// service can't be reached from here, so the stand-in answers as an unpaid user (see BillingClient).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from its JSON. The stand-in never makes one itself; only a test builds one and
 * hands it to BillingClient.Testing.setOwnedPurchases. JSON keys: "productIds" (array)
 * or "productId", "purchaseTime" (ms), "purchaseState" (0 purchased, 2 pending), "purchaseToken",
 * "acknowledged", "autoRenewing".
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final JSONObject json;

    public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    @NonNull
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return Collections.unmodifiableList(products);
    }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 2:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    @NonNull
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }
}
