/*
 * Wraps the Play Billing library for JavaScript. One lazily built BillingClient is shared by every
 * method; init connects it, and queryProducts, queryPendingPurchases and purchase reject with
 * BILLING_NOT_READY until it is ready. queryProducts and purchase both fetch ProductDetails:
 * queryProducts turns them into maps via buildProductMap, while purchase launches the billing
 * flow, using the cheapest subscription offer picked by getBestOfferForProduct. Completed
 * purchases come back through purchasesUpdatedListener, which emits each PURCHASED item as an
 * onQueryPurchaseResult event, while queryPendingPurchases returns already-owned purchases through
 * its promise.
 */
package com.valnevio.turbo.modules;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public class NativeGoogleBillingModule extends NativeGoogleBillingSpec {
  public static final String NAME = "NativeGoogleBilling";
  private static final String TAG = "GoogleBilling";
  /**
   * Created once in the constructor and handed to the BillingClient built by ensureBillingClient,
   * so results of every launched billing flow arrive here.
   */
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  /**
   * Null until the first init call; the query and purchase methods check it for null and readiness
   * before using it.
   */
  private BillingClient billingClient;

  public NativeGoogleBillingModule(ReactApplicationContext context) {
    super(context);

    purchasesUpdatedListener = (billingResult, purchases) -> {
      // A non-OK code, such as a cancelled flow, or a null list is only logged, so JavaScript
      // receives no event for that flow.
      if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null) {
        Log.w(TAG, "purchasesUpdated non-OK: " +
            billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        return;
      }
      for (Purchase purchase : purchases) {
        Log.d(TAG, String.valueOf(purchase.getPurchaseState()));
        Log.d(TAG, String.valueOf(purchase.isAcknowledged()));

        // Purchases still in PENDING state are skipped here; whether an item is a subscription is
        // decided from its first product id by isSubscriptionFromPurchase.
        if (purchase.getPurchaseState() == PurchaseState.PURCHASED) {
          Boolean isSubs = isSubscriptionFromPurchase(purchase);
          // consume builds the same map shape that queryPendingPurchases returns and emits it as
          // onQueryPurchaseResult.
          consume(purchase, isSubs);
        }
      }
    };
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Builds the client only on the first call, so repeated init calls reuse one client and one
   * listener. Pending purchases are enabled for one-time products, and automatic service
   * reconnection lets the library reconnect after the service drops.
   */
  private void ensureBillingClient() {
    if (billingClient == null) {
      billingClient = BillingClient.newBuilder(getReactApplicationContext())
          .setListener(purchasesUpdatedListener)
          .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
          .enableAutoServiceReconnection()
          .build();
    }
  }

  @Override
  public void init(Promise promise) {
    try {
      ensureBillingClient();

      // startConnection reports back asynchronously, so the promise settles in
      // onBillingSetupFinished and not when this call returns.
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
          // Any non-OK setup code rejects with that code as a string, e.g. code 3 becomes error
          // code "3".
          if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            promise.reject(String.valueOf(billingResult.getResponseCode()), "Billing setup failed: " +
                billingResult.getDebugMessage());
            return;
          }
          promise.resolve(true);
        }

        @Override
        public void onBillingServiceDisconnected() {
          Log.d(TAG, "onBillingServiceDisconnected");
        }
      });
    } catch (Exception e) {
      // Exceptions thrown while building the client or starting the connection reject with
      // BILLING_INIT_ERROR and keep the cause.
      Log.e(TAG, "Failed to initialize billing client", e);
      promise.reject("BILLING_INIT_ERROR", "Failed to initialize billing client: " +
          e.getMessage(), e);
    }
  }

  @Override
  public void isReady(Promise promise) {
    // Resolves false instead of throwing when init has never run and the client is still null.
    promise
        .resolve(billingClient != null && billingClient.isReady());
  }

  /**
   * Converts one ProductDetails into the map sent to JavaScript: the common fields always, then a
   * price from the one-time offer for "inapp" products or from the cheapest subscription offer for
   * any other type. No price key is set when the needed offer is missing.
   */
  private WritableMap buildProductMap(ProductDetails productDetails) {
    WritableMap productMap = Arguments.createMap();

    String productType = productDetails.getProductType();

    productMap.putString("productId", productDetails.getProductId());
    productMap.putString("type", productType);
    productMap.putString("name", productDetails.getName());
    productMap.putString("title", productDetails.getTitle());
    productMap.putString("description", productDetails.getDescription());

    // Any product type other than "inapp" takes the subscription branch.
    if (productType.equals("inapp")) {
      ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
      if (offerDetails != null) {
        productMap.putString("price", offerDetails.getFormattedPrice());
      }
    } else {
      // Handle subscription products
      ProductDetails.SubscriptionOfferDetails bestOffer = getBestOfferForProduct(productDetails);
      if (bestOffer != null) {
        // With phases [0.99 first month, then 9.99], phaseCount is 2, so price is the second
        // phase's 9.99 and discountedPrice is 0.99; with one phase only price is set, and an offer
        // with zero phases sets neither price nor tag.
        int phaseCount = bestOffer.getPricingPhases().getPricingPhaseList().size();
        List<ProductDetails.PricingPhase> pricingPhases = bestOffer.getPricingPhases().getPricingPhaseList();
        // Offer tags go to JavaScript under the key "tag" in both phase branches.
        WritableNativeArray tagsNativeArray = Arguments.makeNativeArray(bestOffer.getOfferTags());
        // With more than one pricing phase, the first one is the discounted price
        if (phaseCount == 1) {
          String price = pricingPhases.get(0).getFormattedPrice();
          productMap.putString("price", price);
          productMap.putArray("tag", tagsNativeArray);
        } else if (phaseCount > 1) {
          String price = pricingPhases.get(0).getFormattedPrice();
          String subPrice = pricingPhases.get(1).getFormattedPrice();
          productMap.putString("price", subPrice);
          productMap.putString("discountedPrice", price);
          productMap.putArray("tag", tagsNativeArray);
        }
      }
    }
    return productMap;
  }

  @Override
  public void queryProducts(ReadableArray products, Promise promise) {
    // Rejects up front when init has not yet connected the client, so no query reaches the
    // library.
    if (billingClient == null || !billingClient.isReady()) {
      promise.reject("BILLING_NOT_READY", "Billing client is not initialized. " +
          "Call init() first.");
      return;
    }
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    // Parse the products array
    for (int i = 0; i < products.size(); i++) {
      // Each entry must be a map with string "id" and "type"; a missing one makes
      // Objects.requireNonNull throw, which leaves this method before any query is sent and
      // without settling the promise.
      ReadableMap productMap = products.getMap(i);

      String id = productMap.getString("id");
      String type = productMap.getString("type");

      productList.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(Objects.requireNonNull(id))
              .setProductType(Objects.requireNonNull(type))
              .build());
    }

    QueryProductDetailsParams getProductDetailsQueryParams =
        QueryProductDetailsParams.newBuilder().setProductList(productList).build();

    // The callback settles the promise once: reject with the code on any non-OK result, otherwise
    // resolve with the fetched products, even when that array is empty.
    billingClient.queryProductDetailsAsync(
        getProductDetailsQueryParams,
        (billingResult, productDetailsResult) -> {
          if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            promise.reject(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
            return;
          }

          // Convert success products
          WritableArray successArray = Arguments.createArray();
          for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
            WritableMap productMap = buildProductMap(details);
            successArray.pushMap(productMap);
          }
          // Report products that could not be fetched
          WritableArray errorArray = Arguments.createArray();
          // Products the store could not return are kept out of the resolved array; they go out
          // together as one onQueryProductsError event, sent before the promise resolves and only
          // when at least one product failed.
          for (UnfetchedProduct failedProduct : productDetailsResult.getUnfetchedProductList()) {
            WritableMap productMap = Arguments.createMap();
            productMap.putString("productId", failedProduct.getProductId());
            productMap.putString("type", failedProduct.getProductType());
            productMap.putInt("code", failedProduct.getStatusCode());
            errorArray.pushMap(productMap);
          }
          if (errorArray.size() > 0) {
            emitOnQueryProductsError(errorArray);
          }

          promise.resolve(successArray);
        });
  }

  /**
   * Returns null when the product has no subscription offers, the only offer when there is one,
   * otherwise the offer whose first pricing phase has the lowest priceAmountMicros; e.g. offers
   * starting at 990000 and 9990000 micros yield the 990000 one.
   */
  private ProductDetails.SubscriptionOfferDetails getBestOfferForProduct(ProductDetails productDetails) {
    // Get all available offers for this product
    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails =
        productDetails.getSubscriptionOfferDetails();

    if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
      return null;
    }

    if (subscriptionOfferDetails.size() == 1) {
      return subscriptionOfferDetails.get(0);
    }

    // Multiple offers to select from
    List<ProductDetails.SubscriptionOfferDetails> eligibleOffers = new ArrayList<>(subscriptionOfferDetails);

    //  Sort offers by price (lowest first) and select the cheapest option
    eligibleOffers.sort((offer1, offer2) -> {
      // Only the first phase is compared, so a free first phase (0 micros) sorts ahead of every
      // paid one; ties keep their original order because List.sort is stable, and sorting a copy
      // leaves the list held by ProductDetails unchanged.
      long price1 = offer1.getPricingPhases().getPricingPhaseList()
          .get(0).getPriceAmountMicros();
      long price2 = offer2.getPricingPhases().getPricingPhaseList()
          .get(0).getPriceAmountMicros();
      return Long.compare(price1, price2);
    });

    // The first offer will be the cheapest one
    return eligibleOffers.get(0);
  }

  @Override
  public void queryPendingPurchases(String productType, Promise promise) {
    if (billingClient == null || !billingClient.isReady()) {
      promise.reject("BILLING_NOT_READY", "Billing client is not initialized. " +
          "Call init() first.");
      return;
    }

    // Here the subscription flag comes from the requested type, whereas the purchase listener
    // decides it from the product id prefix.
    Boolean isSubs = "subs".equals(productType);
    // Query user existing purchases
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(productType)
            .build(),
        (billingResult, purchases) -> {
          if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            promise.reject(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
            return;
          }

          WritableArray arrayList = Arguments.createArray();
          for (Purchase purchase : purchases) {
            // Purchases in any state other than PURCHASED are left out; if none remain, the
            // promise resolves with an empty array.
            if (purchase.getPurchaseState() != PurchaseState.PURCHASED) {
              continue;
            }
            WritableMap purchaseMap = Arguments.createMap();
            // These keys match the ones built in consume, so JavaScript handles both sources with
            // one shape.
            purchaseMap.putString("signatureData", purchase.getSignature());
            purchaseMap.putString("purchaseData", purchase.getOriginalJson());
            purchaseMap.putString("purchaseToken", purchase.getPurchaseToken());
            purchaseMap.putBoolean("subscription", isSubs);
            arrayList.pushMap(purchaseMap);
          }
          promise.resolve(arrayList);
        });
  }

  @Override
  public void purchase(String productId, String obfuscatedAccountId, String productType, Promise promise) {
    if (billingClient == null || !billingClient.isReady()) {
      promise.reject("BILLING_NOT_READY", "Billing client is not initialized. " +
          "Call init() first.");
      return;
    }

    // A null or blank account id rejects with code "-1" before any store call; otherwise the value
    // is trimmed, e.g. " u42 " becomes "u42".
    if (obfuscatedAccountId == null || obfuscatedAccountId.trim().isEmpty()) {
      promise.reject(String.valueOf(-1), "User account id is empty");
      return;
    }

    obfuscatedAccountId = obfuscatedAccountId.trim();
    // A separate effectively final copy is needed because the reassigned parameter cannot be
    // captured by the lambda below.
    String finalObfuscatedAccountId = obfuscatedAccountId;

    // The activity is taken now, before the async query, and this same instance is later passed to
    // launchBillingFlow.
    Activity currentActivity = getReactApplicationContext().getCurrentActivity();
    if (currentActivity == null) {
      promise.reject(String.valueOf(-1), "Activity is null");
      return;
    }

    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    productList.add(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build());

    QueryProductDetailsParams getProductDetailsQueryParams =
        QueryProductDetailsParams.newBuilder().setProductList(productList).build();

    billingClient.queryProductDetailsAsync(getProductDetailsQueryParams,
        (billingResult, productDetailsResult) -> {
          // An OK code with an empty list, as for an unknown product id, still rejects, using the
          // OK code "0" as the error code.
          if (billingResult.getResponseCode() != BillingResponseCode.OK ||
              productDetailsResult.getProductDetailsList().isEmpty()) {
            promise.reject(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
            return;
          }
          ProductDetails productDetails = productDetailsResult.getProductDetailsList().get(0);
          BillingFlowParams flowParams;
          // Subscriptions need an offer token, taken from the cheapest offer; other types launch
          // the flow without one.
          if (productType.equals("subs")) {
            ProductDetails.SubscriptionOfferDetails offerDetails = getBestOfferForProduct(productDetails);
            if (offerDetails == null || offerDetails.getOfferToken().isEmpty()) {
              promise.reject("-1", "No valid offer found for this subscription.");
              return;
            }
            String offerToken = offerDetails.getOfferToken();
            flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(CollectionsKt.listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()))
                .setObfuscatedAccountId(finalObfuscatedAccountId)
                .build();
          } else {
            flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(CollectionsKt.listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()))
                .setObfuscatedAccountId(finalObfuscatedAccountId)
                .build();
          }
          // The promise resolves as soon as the flow launches; the purchase outcome arrives later
          // through purchasesUpdatedListener as an event.
          BillingResult result = billingClient.launchBillingFlow(currentActivity, flowParams);
          if (result.getResponseCode() != BillingResponseCode.OK) {
            promise.reject(String.valueOf(result.getResponseCode()), result.getDebugMessage());
          } else {
            promise.resolve(true);
          }
        });

  }

  /**
   * Decides by the id alone: true when the first product id starts with "sub.", e.g. "sub.monthly"
   * gives true and "coins_100" false. The purchase must list at least one product.
   */
  private Boolean isSubscriptionFromPurchase(Purchase purchase) {
    String productId = purchase.getProducts().get(0);
    return productId.startsWith("sub.");
  }

  /**
   * Emits the purchase as one onQueryPurchaseResult event; no billing-library call is made here.
   */
  private void consume(Purchase purchase, Boolean isSubscription) {
    Log.d(TAG, "consume");
    WritableMap purchaseMap = Arguments.createMap();
    purchaseMap.putString("signatureData", purchase.getSignature());
    purchaseMap.putString("purchaseData", purchase.getOriginalJson());
    purchaseMap.putString("purchaseToken", purchase.getPurchaseToken());
    purchaseMap.putBoolean("subscription", isSubscription);
    emitOnQueryPurchaseResult(purchaseMap);
  }

}
