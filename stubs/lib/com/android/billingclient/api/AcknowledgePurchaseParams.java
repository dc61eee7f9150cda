// Stand-in for the Google Play Billing client library, which no registry here serves. The store
// service can't be reached from here, so the stand-in answers as an unpaid user (see BillingClient).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

/** The purchase token a BillingClient.acknowledgePurchase call acknowledges. */
public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
