/*
 * Checks under Robolectric which apps a tunnel set up by KernelRuleManager.applyAppFilters admits,
 * read back from the builder shadow after establish(), and that KernelStateStore revisions rise
 * with each update. Only packages installed in the shadow package manager are expected to survive.
 */
package com.valnevio.turbo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.VpnService;

import apphost.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KernelRulesTest {
  /** The apps that a tunnel built with this rule lets through; empty means all. */
  private static List<String> allowedApps(String rule) throws Exception {
    // Grants VPN consent: without it the builder shadow's establish() gives null, and the close()
    // below would throw.
    ShadowVpnService.setPrepareResult(null);
    VpnService service = Robolectric.setupService(KernelService.class);
    VpnService.Builder builder = service.new Builder();
    KernelRuleManager.applyAppFilters(builder, rule);
    builder.establish().close();
    return ShadowVpnServiceBuilder.ALLOWED_APPS;
  }

  @Test
  public void gamePackagesBecomeTheAllowedApps() throws Exception {
    PackageInfo game = new PackageInfo();
    game.packageName = "com.example.game";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
    // Rule order is kept, gamePackages first; the uninstalled com.example.missing and the blank
    // entry drop out.
    assertEquals(Arrays.asList("com.valnevio.turbo", "com.example.game"), allowedApps(
        "{\"gamePackages\":[\"com.valnevio.turbo\",\"com.example.missing\"],"
            + "\"supplementaryGamePackages\":[\" \",\"com.example.game\"]}"));
    // A wildcard in gamePackages, like an empty rule, yields no allowed apps; a wildcard among
    // supplementaryGamePackages is instead dropped.
    assertEquals(Collections.emptyList(), allowedApps("{\"gamePackages\":[\"*\",\"com.valnevio.turbo\"]}"));
    assertEquals(Collections.emptyList(), allowedApps(""));
    assertEquals(Arrays.asList("com.valnevio.turbo"),
        allowedApps("{\"supplementaryGamePackages\":[\"com.valnevio.turbo\",\"*\"]}"));
  }

  @Test
  public void theRevisionKeepsIncreasing() {
    long first = KernelStateStore.update("waiting", 0, null).getRevision();
    long second = KernelStateStore.update("enforcing", 1, "").getRevision();
    long third = KernelStateStore.update("none", 0, "").getRevision();
    assertTrue(first < second && second < third);
    // The snapshot holds the message of the last update.
    assertEquals("", KernelStateStore.getSnapshot().getMessage());
  }
}
