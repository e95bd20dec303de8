package com.valnevio.turbo;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;
import com.zoontek.rnbootsplash.RNBootSplash;

public final class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "HiCNApp";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(),
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The fragment factory is set before super.onCreate, because super.onCreate restores saved
    // fragments and must build them through RNScreensFragmentFactory.
    getSupportFragmentManager().setFragmentFactory(new RNScreensFragmentFactory());
    // The boot splash is also set up before super.onCreate, so it is in place before React starts
    // rendering.
    RNBootSplash.init(this, R.style.BootTheme);
    super.onCreate(savedInstanceState);
  }

}
