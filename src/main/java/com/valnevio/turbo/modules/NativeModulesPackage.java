/*
 * Hands React Native the app's four TurboModules on demand. getReactModuleInfoProvider advertises
 * every name in NAMES, and getModule builds a new instance only when React Native asks for one of
 * those names with the current context. NAMES and the switch cases must list the same modules: a
 * name missing from NAMES is never requested, and a name missing from the switch yields null.
 */
package com.valnevio.turbo.modules;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own TurboModules, created by name when React Native's TurboModuleManager asks for
 * them.
 */
public class NativeModulesPackage extends BaseReactPackage {
  /**
   * Must match the switch in getModule one for one; each entry is both the registered name and the
   * lookup key.
   */
  private static final String[] NAMES = {
      NativeUtilModule.NAME, NativeAlipayModule.NAME, NativeGoogleBillingModule.NAME, NativeKernelModule.NAME
  };

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    switch (name) {
      case NativeUtilModule.NAME:
        return new NativeUtilModule(reactContext);
      case NativeAlipayModule.NAME:
        return new NativeAlipayModule(reactContext);
      case NativeGoogleBillingModule.NAME:
        return new NativeGoogleBillingModule(reactContext);
      case NativeKernelModule.NAME:
        return new NativeKernelModule(reactContext);
      default:
        // An unrecognised name gives null, so React Native finds no module under that name in this
        // package.
        return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // Builds a new map on each call to the provider.
    return () -> {
      Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      for (String name : NAMES) {
        // Class name equals module name; the flags mark each module as not overriding an existing
        // one, not eagerly created, not a C++ module, and a TurboModule.
        moduleInfos.put(name, new ReactModuleInfo(name, name, false, false, false, true));
      }
      return moduleInfos;
    };
  }
}
