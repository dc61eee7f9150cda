// Stand-in for the Google Play Billing client library, which no registry here serves. The store
// service can't be reached from here, so the stand-in answers as an unpaid user (see BillingClient).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import java.util.List;

/** Gets the answer to BillingClient.queryProductDetailsAsync. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList);
}
