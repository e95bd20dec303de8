/*
 * Starts the whole app under Robolectric through AppHost and checks that startup wired the
 * activity and every native module. The set comparison pins the exact four registered module
 * names, and the loop then checks that each registered name resolves to a module reporting that
 * same name.
 */
package com.valnevio.turbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void mainActivityStartsAndEachModuleResolvesByName() {
    AppHost host = AppHost.launch();
    // The activity's fragment manager must use the screens library's factory, which restores its
    // fragments after recreation.
    assertTrue(host.activity.getSupportFragmentManager().getFragmentFactory() instanceof RNScreensFragmentFactory);
    assertEquals(R.style.AppTheme, host.activity.getThemeResId());
    // Compared as a sorted set, so order does not matter but an extra or missing module fails the
    // test.
    assertEquals(new TreeSet<>(Arrays.asList("NativeAlipay", "NativeGoogleBilling", "NativeKernel", "NativeUtil")),
        host.moduleNames());
    for (String name : host.moduleNames()) {
      // A module whose getName differs from its registration name would not be found by JavaScript
      // under that name.
      assertEquals(name, host.module(name).getName());
    }
  }
}
