/*
 * Part of the stand-in for Google Play's billing library (a billing service, not rebuilt): it answers
 * unpaid. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
