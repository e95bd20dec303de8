/*
 * Declares the JavaScript contract for the NativeGoogleBilling module: five abstract methods
 * exported to JavaScript, each taking a Promise for its result, and two final helpers that
 * subclasses call to send events. The implementing module supplies the billing work and calls the
 * helpers when products fail to load or a purchase completes.
 */
package com.valnevio.turbo.modules;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeGoogleBillingSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeGoogleBilling";

  public NativeGoogleBillingSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void init(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void isReady(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void queryProducts(ReadableArray products, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void queryPendingPurchases(String productType, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void purchase(String productId, String obfuscatedAccountId, String productType,
      Promise promise);

  /**
   * Sends the array of products the store could not return as the onQueryProductsError event
   * through the inherited mEventEmitterCallback.
   */
  protected final void emitOnQueryProductsError(ReadableArray payload) {
    mEventEmitterCallback.invoke("onQueryProductsError", payload);
  }

  /**
   * Sends one purchased item as the onQueryPurchaseResult event; the module calls it from its
   * purchase listener.
   */
  protected final void emitOnQueryPurchaseResult(ReadableMap payload) {
    mEventEmitterCallback.invoke("onQueryPurchaseResult", payload);
  }

}
