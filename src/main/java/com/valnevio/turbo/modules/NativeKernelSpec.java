/*
 * Declares the JavaScript-facing contract of the NativeKernel module: four promise-based methods
 * for a subclass to implement, and two protected helpers that push named events through the
 * inherited event emitter callback. NativeKernelModule implements these methods and calls the
 * helpers from its broadcast receiver.
 */
package com.valnevio.turbo.modules;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeKernelSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeKernel";

  public NativeKernelSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Both helpers are final and only choose the event name, so "onMessage" and "onStateChanged"
   * stay fixed for subclasses.
   */
  protected final void emitOnMessage(ReadableMap data) {
    mEventEmitterCallback.invoke("onMessage", data);
  }

  protected final void emitOnStateChanged(ReadableMap data) {
    mEventEmitterCallback.invoke("onStateChanged", data);
  }

  @ReactMethod
  @DoNotStrip
  public abstract void getDelay(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getState(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void start(ReadableMap data, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stop(Promise promise);
}
