/*
 * Boots React Native for the app and names the packages whose modules JavaScript can reach. The
 * anonymous DefaultReactNativeHost answers the host's configuration questions from BuildConfig:
 * developer support, Hermes and the new architecture. getReactHost builds on that same host
 * object. onCreate must initialise SoLoader before the new-architecture entry point loads, because
 * that step loads native libraries.
 */
package com.valnevio.turbo;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.valnevio.turbo.modules.NativeModulesPackage;
import com.zoontek.rnbootsplash.RNBootSplashPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Created with the Application, so the one host instance backs both getReactNativeHost and
   * getReactHost.
   */
  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // A native module is resolvable only if its package is in this list; NativeModulesPackage
      // carries the app's own modules.
      return Arrays.asList(new MainReactPackage(), new RNBootSplashPackage(), new NativeModulesPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      // The JavaScript entry module the bundler serves, the bundle's index file.
      return "index";
    }

    @Override
    protected boolean isNewArchEnabled() {
      return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
    }

    @Override
    protected boolean isHermesEnabled() {
      return BuildConfig.IS_HERMES_ENABLED;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public ReactHost getReactHost() {
    // Wraps the same reactNativeHost, so package and flag choices stay in one place for both
    // architectures.
    return DefaultReactHost.getDefaultReactHost(getApplicationContext(), reactNativeHost, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // Must run before any React Native native library loads; the merged mapping resolves
      // libraries folded into one shared object.
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      // A failed native loader leaves the app unable to run React Native, so startup fails at once
      // instead of later.
      throw new RuntimeException(e);
    }
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
  }
}
