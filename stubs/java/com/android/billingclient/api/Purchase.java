/*
 * Part of the stand-in for Google Play's billing library (a billing service, not rebuilt): it answers
 * unpaid. See BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase as the store records it: its original JSON ("productIds", "purchaseToken",
 * "purchaseState" as a PurchaseState value, "acknowledged") and the store's signature of it.
 */
public final class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject purchase;

  public @interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    this.purchase = new JSONObject(originalJson);
  }

  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    JSONArray ids = purchase.optJSONArray("productIds");
    for (int i = 0; ids != null && i < ids.length(); i++) {
      products.add(ids.optString(i));
    }
    return products;
  }

  public int getPurchaseState() {
    return purchase.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
  }

  public boolean isAcknowledged() {
    return purchase.optBoolean("acknowledged", false);
  }

  public String getPurchaseToken() {
    return purchase.optString("purchaseToken");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
