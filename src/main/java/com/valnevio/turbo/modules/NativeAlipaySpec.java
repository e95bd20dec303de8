/*
 * Declares the JavaScript-facing contract for the NativeAlipay module: an abstract pay method
 * exported to JavaScript, and a final helper that subclasses call to send the onPayment event.
 */
package com.valnevio.turbo.modules;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAlipaySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAlipay";

  public NativeAlipaySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  @DoNotStrip
  public abstract void pay(String orderInfo, Promise promise);

  /**
   * Sends payload under the event name onPayment through mEventEmitterCallback, inherited from the
   * React Native base module.
   */
  protected final void emitOnPayment(ReadableMap payload) {
    mEventEmitterCallback.invoke("onPayment", payload);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
