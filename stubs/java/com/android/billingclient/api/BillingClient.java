/*
 * Stand-in for Google Play's billing library client (a billing service, not rebuilt). It sells the
 * products in catalog.json beside it and answers unpaid: the account owns no purchases, and a
 * launched billing flow ends with USER_CANCELED. Only tests add owned purchases (through the
 * package-private OWNED and listener).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
  /** The status code of a requested product that the store does not sell. */
  private static final int PRODUCT_NOT_FOUND = 3;

  /** Purchases the account owns, by product type. Empty: unpaid. */
  static final Map<String, List<Purchase>> OWNED = new HashMap<>();
  /** The listener of the client built last. */
  static PurchasesUpdatedListener listener;
  /** The billing flow launched last. */
  static BillingFlowParams launchedFlow;

  private final List<ProductDetails> catalog;
  private boolean ready;

  public @interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int DEVELOPER_ERROR = 5;
    int SERVICE_DISCONNECTED = -1;
  }

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    listener = purchasesUpdatedListener;
    catalog = new ArrayList<>();
    try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
      JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      for (int i = 0; i < products.length(); i++) {
        catalog.add(new ProductDetails(products.getJSONObject(i)));
      }
    } catch (Exception e) {
      throw new IllegalStateException("billing catalogue unreadable", e);
    }
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(BillingClientStateListener stateListener) {
    ready = true;
    stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
  }

  public boolean isReady() {
    return ready;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params,
      ProductDetailsResponseListener responseListener) {
    if (!ready) {
      responseListener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(
          new ArrayList<>(), new ArrayList<>()));
      return;
    }
    List<ProductDetails> found = new ArrayList<>();
    List<UnfetchedProduct> unfetched = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      ProductDetails details = find(product.productId, product.productType);
      if (details != null) {
        found.add(details);
      } else {
        unfetched.add(new UnfetchedProduct(product.productId, product.productType, PRODUCT_NOT_FOUND));
      }
    }
    responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
        new QueryProductDetailsResult(found, unfetched));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    if (!ready) {
      responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
      return;
    }
    List<Purchase> owned = OWNED.get(params.productType);
    responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
        owned == null ? new ArrayList<>() : new ArrayList<>(owned));
  }

  /**
   * Shows the flow (OK); the user then leaves it, which the listener hears afterwards.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!ready) {
      return disconnected();
    }
    for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
      if (!hasOffer(item.productDetails, item.offerToken)) {
        return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token.");
      }
    }
    launchedFlow = params;
    PurchasesUpdatedListener flowListener = listener;
    new Handler(Looper.getMainLooper()).post(() -> flowListener.onPurchasesUpdated(
        new BillingResult(BillingResponseCode.USER_CANCELED, "The user left the billing flow."), null));
    return new BillingResult(BillingResponseCode.OK, "");
  }

  /** A subscription is bought through one of its offers; a one-time product takes no token. */
  private static boolean hasOffer(ProductDetails details, String offerToken) {
    if (details.getSubscriptionOfferDetails() == null) {
      return offerToken == null;
    }
    for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
      if (offer.getOfferToken().equals(offerToken)) {
        return true;
      }
    }
    return false;
  }

  private ProductDetails find(String productId, String productType) {
    for (ProductDetails details : catalog) {
      if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) {
        return details;
      }
    }
    return null;
  }

  private static BillingResult disconnected() {
    return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
  }

  public static final class Builder {
    private PurchasesUpdatedListener purchasesUpdatedListener;

    public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
      this.purchasesUpdatedListener = purchasesUpdatedListener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(purchasesUpdatedListener);
    }
  }
}
