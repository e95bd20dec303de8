package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test-only: sets the billing stand-in to paid, by giving the account purchases and delivering
 * them to the client's listener as the store would.
 */
public final class PaidStore {
  private PaidStore() {
  }

  public static void reset() {
    BillingClient.OWNED.clear();
    BillingClient.launchedFlow = null;
  }

  public static Purchase purchase(String productId, int state) throws Exception {
    return new Purchase("{\"productIds\":[\"" + productId + "\"],\"purchaseToken\":\"token-" + productId
        + "\",\"purchaseState\":" + state + ",\"acknowledged\":false}", "signature-" + productId);
  }

  public static void own(String productType, Purchase... purchases) {
    BillingClient.OWNED.computeIfAbsent(productType, type -> new ArrayList<>()).addAll(Arrays.asList(purchases));
  }

  public static void deliver(Purchase... purchases) {
    BillingClient.listener.onPurchasesUpdated(
        new BillingResult(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(purchases));
  }

  /** The last launched flow's product and offer token, or null. */
  public static String[] launched() {
    if (BillingClient.launchedFlow == null) {
      return null;
    }
    BillingFlowParams.ProductDetailsParams item = BillingClient.launchedFlow.productDetailsParamsList.get(0);
    return new String[] {item.productDetails.getProductId(), item.offerToken};
  }
}
