// Stand-in for the Google Play Billing client library, which no registry here serves. The store
// service can't be reached from here, so the stand-in answers as an unpaid user: no purchases are
// owned, a purchase flow ends as USER_CANCELED, and product details come back with a fixed price.
// Only a test can make it paid, through BillingClient.Testing.setOwnedPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connection to the store. Listeners are called on the main thread, after the call that
 * started them has returned. Calls made while not connected answer SERVICE_DISCONNECTED.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** The price every subscription is listed at, with its period. */
    private static final String PRICE = "¥960";
    private static final String PERIOD = "P1M";

    /**
     * TEST ONLY. The subscriptions the user owns; empty unless a test sets them. No app path and
     * no setting, file, date, intent or property changes this.
     */
    public static final class Testing {
        private static volatile List<Purchase> ownedPurchases = Collections.emptyList();

        private Testing() {
        }

        /**
         * TEST ONLY: every client from now on answers SUBS purchase queries with these purchases.
         * An empty list makes it unpaid again.
         */
        public static void setOwnedPurchases(@NonNull List<Purchase> purchases) {
            ownedPurchases = Collections.unmodifiableList(new ArrayList<>(purchases));
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("setListener must be called before build.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> owned = ProductType.SUBS.equals(params.productType)
                ? Testing.ownedPurchases : Collections.emptyList();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            List<ProductDetails.SubscriptionOfferDetails> offers = null;
            if (ProductType.SUBS.equals(product.productType)) {
                List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                phases.add(new ProductDetails.PricingPhase(PRICE, PERIOD));
                offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                        "offer-" + product.productId, new ProductDetails.PricingPhases(phases)));
            }
            details.add(new ProductDetails(product.productId, product.productType, offers));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Opens no store page: the flow is reported to the PurchasesUpdatedListener as USER_CANCELED. */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "The store can't be reached."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase.");
        if (!ready) {
            answer = disconnected();
        } else {
            for (Purchase purchase : Testing.ownedPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    answer = result(BillingResponseCode.OK, "");
                }
            }
        }
        BillingResult finalAnswer = answer;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected; call startConnection.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
