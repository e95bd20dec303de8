/*
 * Tests the NativeUtil module by calling its methods by name through AppHost under Robolectric.
 * Each test first shapes the device through Robolectric shadows, such as installed packages, build
 * properties, system properties, input methods and the APK file. It then checks the value the
 * promise resolved with or the intent the call started. launch runs before every test and gives a
 * fresh host and package-manager shadow. The permission test calls it again inside its loop.
 */
package com.valnevio.turbo.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import apphost.AppHost;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.valnevio.turbo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilModuleTest {
  /**
   * A third-party package name installed by several tests; it is not this app.
   */
  private static final String OTHER = "com.example.game";
  private AppHost host;
  private ShadowPackageManager packages;

  @Before
  public void launch() {
    host = AppHost.launch();
    packages = shadowOf(host.app.getPackageManager());
  }

  /**
   * Fails unless the promise is still pending or resolved, so a rejected promise can never pass as
   * a null result.
   */
  private Object call(String method, Object... args) throws Exception {
    AppHost.Result result = host.call("NativeUtil", method, args);
    // A pending call returns whatever value the result holds so far, which lets tests drive
    // methods that start activities without settling.
    assertTrue(!result.settled || result.resolved);
    return result.value;
  }

  /** Installs a package; with a launcher activity when launchable. */
  private void install(String packageName, boolean launchable) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    // Every installed package gets the label Game, which later tests read back as its name.
    info.applicationInfo.nonLocalizedLabel = "Game";
    packages.installPackage(info);
    // Only launchable packages get a MAIN/LAUNCHER activity; the tests rely on that to separate
    // listed, started and merely installed apps.
    if (launchable) {
      ComponentName main = new ComponentName(packageName, packageName + ".Main");
      packages.addActivityIfNotPresent(main);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      packages.addIntentFilterForActivity(main, filter);
    }
  }

  private void definePermission() {
    PermissionInfo info = new PermissionInfo();
    // Defines the module's installed-apps permission on the device; without it the module treats
    // the permission as unsupported.
    info.name = NativeUtilModule.InstalledAppsPermission;
    packages.addPermissionInfo(info);
  }

  private static void assertPng(String base64) {
    byte[] png = Base64.decode(base64, Base64.NO_WRAP);
    // Checks only the four-byte PNG signature, which is enough to show the icon was encoded as PNG
    // and not in some other format.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
  }

  @Test
  public void installSourceComesFromTheApkChannelEntryElseOfficial() throws Exception {
    // Robolectric's default sourceDir has no channel entry, so the fallback value official comes
    // back.
    assertEquals("official", call("getInstallSource"));
    File apk = new File(host.app.getCacheDir(), "base.apk");
    // Writes an APK-like zip with a manifest entry and an empty channel entry; the text after the
    // channel_ prefix, here huawei, becomes the source.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      zip.putNextEntry(new ZipEntry("META-INF/channel_huawei"));
    }
    // Repoints the app's sourceDir so the next call reads the built zip and not the default APK.
    host.app.getApplicationInfo().sourceDir = apk.getPath();
    assertEquals("huawei", call("getInstallSource"));
  }

  @Test
  public void flavourAndEnvironment() throws Exception {
    assertEquals("mobile", call("getDeviceFlavor"));
    assertEquals("production", call("getRuntimeEnv"));
  }

  @Test
  public void virtualMachineFromEachKindOfEvidence() throws Exception {
    // A plain Robolectric device carries none of the emulator signs, so the answer starts false.
    assertEquals(false, call("isVirtualMachine"));
    ShadowBuild.setFingerprint("generic/sdk_gphone/emu:14");
    assertEquals(true, call("isVirtualMachine"));
    // Resetting between cases makes each later check depend on one sign only.
    ShadowBuild.reset();
    ShadowBuild.setHardware("goldfish");
    assertEquals(true, call("isVirtualMachine"));
    ShadowBuild.reset();
    ShadowSystemProperties.override("ro.kernel.qemu", "1");
    assertEquals(true, call("isVirtualMachine"));
    // Setting the property back to 0 gives false, so the property alone counts only with another
    // value.
    ShadowSystemProperties.override("ro.kernel.qemu", "0");
    assertEquals(false, call("isVirtualMachine"));
    install("com.bignox.app", false);
    assertEquals(true, call("isVirtualMachine"));
    // The package is removed before the input-method case so that the enabled input method is the
    // only sign left.
    packages.removePackage("com.bignox.app");
    InputMethodManager ime = (InputMethodManager) host.app.getSystemService(Context.INPUT_METHOD_SERVICE);
    shadowOf(ime).setEnabledInputMethodInfoList(Collections.singletonList(
        new InputMethodInfo("com.microvirt.memuime", "com.microvirt.memuime.Ime", "MEmu", null)));
    assertEquals(true, call("isVirtualMachine"));
  }

  @Test
  public void installedAppsPermission() throws Exception {
    String permission = NativeUtilModule.InstalledAppsPermission;
    // Without a defined permission the module reports it unsupported, and a request resolves true
    // at once without asking.
    assertEquals(false, call("isSupportedGetInstalledAppsPermission"));
    assertEquals(true, call("requestGetInstalledAppsPermission"));

    for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
      // One dialog per activity: each answer on a fresh launch.
      launch();
      definePermission();
      assertEquals(true, call("isSupportedGetInstalledAppsPermission"));
      // Called directly, not through call, because a denial rejects the promise and call would
      // fail on that.
      AppHost.Result result = host.call("NativeUtil", "requestGetInstalledAppsPermission");
      // The request waits for the system dialog, so nothing settles until the activity receives
      // the result.
      assertFalse(result.settled);
      // Delivers the answer under request code 1001; with any other code the module would not
      // match it to this request.
      host.activity.onRequestPermissionsResult(1001, new String[] {permission}, new int[] {grant});
      // The promise is checked only after a pause and resume cycle of the activity.
      host.activityController.pause().resume();
      assertEquals(grant == PackageManager.PERMISSION_GRANTED, result.resolved);
      // A denial rejects with the code PERMISSION_DENIED, while a grant resolves with no code.
      assertEquals(grant == PackageManager.PERMISSION_GRANTED ? null : "PERMISSION_DENIED", result.code);
    }
    shadowOf(host.app).grantPermissions(permission);
    // Once the permission is already granted, a request resolves true without a dialog.
    assertEquals(true, call("requestGetInstalledAppsPermission"));
  }

  @Test
  public void noActivityResolvesFalse() throws Exception {
    definePermission();
    // A bare context has no current activity, so the module cannot show the dialog.
    host.reactContext = new BridgeReactContext(host.app);
    // With no activity the request resolves false, even though the permission is defined and so
    // supported.
    assertEquals(false, call("requestGetInstalledAppsPermission"));
  }

  @Test
  public void installedAppsListLauncherEntriesWithPngIcons() throws Exception {
    install(OTHER, true);
    ReadableArray apps = (ReadableArray) call("getInstalledApps");
    java.util.Map<String, String> names = new java.util.HashMap<>();
    for (int i = 0; i < apps.size(); i++) {
      names.put(apps.getMap(i).getString("package"), apps.getMap(i).getString("name"));
      assertPng(apps.getMap(i).getString("icon"));
    }
    // Map equality means exactly these two launchable packages are listed: this app under its
    // label HiCN and the installed game.
    assertEquals(java.util.Map.of(host.app.getPackageName(), "HiCN", OTHER, "Game"), names);
  }

  @Test
  public void appInfoOfAnInstalledPackageElseNull() throws Exception {
    // Installed without a launcher activity: getAppInfo does not need the app to be launchable.
    install(OTHER, false);
    ReadableMap info = (ReadableMap) call("getAppInfo", OTHER);
    assertEquals("Game", info.getString("name"));
    assertPng(info.getString("icon"));
    // An unknown package resolves null, not a rejection.
    assertNull(call("getAppInfo", "com.example.missing"));
  }

  @Test
  public void startAppLaunchesInANewTaskOnlyWithALaunchIntent() throws Exception {
    install("com.example.tool", false);
    // An installed app with no launch intent is not started, and the call resolves false.
    assertEquals(false, call("startApp", "com.example.tool"));
    install(OTHER, true);
    assertEquals(true, call("startApp", OTHER));
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(OTHER, started.getComponent().getPackageName());
    // NEW_TASK is required because the start comes from the application context, not from an
    // activity.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void openAppSettingsShowsThisAppsDetails() throws Exception {
    call("openAppSettings");
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals(Uri.parse("package:com.valnevio.turbo"), started.getData());
  }

  @Test
  public void restartAppStartsAClearedTaskThenExits() throws Exception {
    // The guard records the status passed to the process exit; the reflective call reports the
    // exit attempt as a SecurityException.
    AppHost.ExitGuard exit = new AppHost.ExitGuard();
    try (exit) {
      host.call("NativeUtil", "restartApp");
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof SecurityException);
    }
    // Status 0 shows the restart exits normally after it has started the new task.
    assertEquals(Integer.valueOf(0), exit.status);
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // An exact flag match: the relaunched MainActivity replaces the old task, and no other flags
    // are set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
  }

  @Test
  public void installApkOpensTheFileThroughTheFileProvider() throws Exception {
    File apk = new File(host.app.getFilesDir(), "update.apk");
    // The file does not need to exist; only its path is mapped to a content URI.
    call("installApk", apk.getPath());
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    // A files-dir path maps under the provider's files root, so the installer reads the APK
    // through the provider and not from a raw file path.
    assertEquals("content://com.valnevio.turbo.fileProvider/files/update.apk", started.getData().toString());
    assertEquals("application/vnd.android.package-archive", started.getType());
    // The read grant lets the installer open the content URI; NEW_TASK is needed because no
    // activity starts it.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    try {
      // A path outside every provider root has no content URI, so the call throws and nothing
      // starts.
      host.call("NativeUtil", "installApk", "/outside/update.apk");
      throw new AssertionError("a path outside the provider's roots was accepted");
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Test
  public void v9EncryptWritesOneRsaBlockPer117Bytes() throws Exception {
    String one = (String) call("v9Encrypt", "a".repeat(117));
    assertEquals(172, one.length());
    assertEquals(128, Base64.decode(one, Base64.NO_WRAP).length);
    assertEquals(512, ((String) call("v9Encrypt", "a".repeat(300))).length());
    // The same input encrypts differently each time, so padding is randomised and tests can
    // compare only lengths.
    assertNotEquals(one, call("v9Encrypt", "a".repeat(117)));
    // An empty input yields no blocks and so an empty string.
    assertEquals("", call("v9Encrypt", ""));
  }

  /** Builds an input: first marker (and the characters it skips), second marker, Base64 of NOT bytes. */
  private static String encoded(String text, int skip, int pad) {
    // The first marker's array index is also how many filler characters follow it; the pad index
    // picks the second marker.
    String[] markers = {"MA", "cQ", "cw", "Yw", "Zg", "dA", "aA", "bQ", "aw", "bw", "Ow"};
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      // Inverts every UTF-8 byte, the inverse of the decoding under test.
      bytes[i] = (byte) ~bytes[i];
    }
    // Padding is stripped because the decoder is expected to accept unpadded Base64.
    String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP).replace("=", "");
    // For example, encoded("hi", 3, 0) is markers[3], then xxx, then markers[0], then the Base64
    // of the inverted bytes of hi.
    return markers[skip] + "x".repeat(skip) + markers[pad] + base64;
  }

  @Test
  public void decryptReadsMarkersThenBase64OfInvertedBytes() throws Exception {
    // A literal input, so the format is checked by an independent value and not only through
    // encoded.
    assertEquals("hi", call("decrypt", "MAMAl5Y"));
    assertEquals("hi", call("decrypt", encoded("hi", 3, 0)));
    assertEquals("hi", call("decrypt", encoded("hi", 0, 1)));
    // Multi-byte UTF-8 text survives the inversion and the Base64 round trip.
    assertEquals("加速", call("decrypt", encoded("加速", 2, 0)));
    // Pad index 2 yields an empty result even though the text was hi.
    assertEquals("", call("decrypt", encoded("hi", 0, 2)));
  }

  @Test
  public void malformedDecryptInputResolvesEmpty() throws Exception {
    // Unknown markers, truncated markers and null all resolve an empty string and never reject,
    // which call would catch.
    for (String input : new String[] {"ZZl5Y", "M", "cQx", "MAZZl5Y", null}) {
      assertEquals("", call("decrypt", input));
    }
  }
}
