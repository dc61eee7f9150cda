// Stand-in for the Google Play Billing client library, which no registry here serves. The store
// service can't be reached from here, so the stand-in answers as an unpaid user (see BillingClient).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Collections;
import java.util.List;

/**
 * A product as the store lists it. The stand-in makes one for each id asked for; a subscription
 * gets one offer with a single monthly pricing phase.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> offers) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = offers;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    /** The offers of a subscription; null for a one-time product. */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        /** Passed to BillingFlowParams.ProductDetailsParams.Builder.setOfferToken. */
        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        @NonNull
        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = Collections.unmodifiableList(pricingPhaseList);
        }

        @NonNull
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        /** The price as shown to the user, for example "¥960". */
        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** An ISO 8601 period, for example "P1M". */
        @NonNull
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
