/*
 * Declares the "NativeUtil" module contract that NativeUtilModule implements, as a
 * ReactContextBaseJavaModule also marked as a TurboModule. Methods flagged
 * isBlockingSynchronousMethod hand their return value straight to JavaScript and block the calling
 * JavaScript thread while they run, so the emulator probes run there; the others answer through a
 * Promise or return nothing. @DoNotStrip keeps each method from being stripped by ProGuard
 * shrinking.
 */
package com.valnevio.turbo.modules;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeUtilSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeUtil";

  public NativeUtilSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this name, the same string as NativeUtilModule.NAME.
    return NAME;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract String getInstallSource();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract String getDeviceFlavor();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract String getRuntimeEnv();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract boolean isVirtualMachine();

  /**
   * Asynchronous because the result may wait on the system permission dialog.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void requestGetInstalledAppsPermission(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract boolean isSupportedGetInstalledAppsPermission();

  @ReactMethod
  @DoNotStrip
  public abstract void getInstalledApps(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getAppInfo(String bundleId, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startApp(String bundleId, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void openAppSettings();

  @ReactMethod
  @DoNotStrip
  public abstract void restartApp();

  @ReactMethod
  @DoNotStrip
  public abstract void installApk(String apkPath);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract String v9Encrypt(String str);

  @ReactMethod
  @DoNotStrip
  public abstract void decrypt(String content, Promise promise);
}
