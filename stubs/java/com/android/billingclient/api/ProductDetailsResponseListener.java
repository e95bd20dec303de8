/*
 * Part of the stand-in for Google Play's billing library (a billing service, not rebuilt): it answers
 * unpaid. See BillingClient.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
