/*
 * Exposes device and app utilities to React Native JavaScript: reading a distribution channel,
 * judging whether the app runs in an emulator, listing launcher apps or one app with label and PNG
 * icon as Base64, launching apps, opening settings, restarting, installing an APK through a
 * FileProvider URI, RSA-encrypting text and decoding a marker-prefixed Base64 payload.
 * isVirtualMachine joins five probes with short-circuit OR, and the string helpers lowercase with
 * Locale.ROOT so the lowercase term tables can match. requestGetInstalledAppsPermission and
 * getInstalledApps are separate calls, and listing does not wait for the permission.
 */
package com.valnevio.turbo.modules;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import channel.ChannelUtil;

public class NativeUtilModule extends NativeUtilSpec {

    public static final String NAME = "NativeUtil";
    /**
     * The permission listener settles the promise only when the callback carries this same code.
     */
    private static final int REQUEST_CODE = 1001;
    /**
     * On devices that do not define this permission, isSupportedGetInstalledAppsPermission returns
     * false and the request resolves true at once.
     */
    public static final String InstalledAppsPermission = "com.android.permission.GET_INSTALLED_APPS";

    /**
     * Substrings matched with contains, so short entries hit inside longer values; e.g. a
     * ro.product.cpu.abi of "x86_64" contains "x86" and alone makes hasVirtualSystemProperty true.
     */
    private static final String[] VIRTUAL_TERMS = {
            "android sdk built for x86",
            "bluestacks",
            "droid4x",
            "emulator",
            "generic",
            "genymotion",
            "goldfish",
            "google_sdk",
            "ldplayer",
            "leidian",
            "memu",
            "microvirt",
            "mumu",
            "nox",
            "ranchu",
            "sdk",
            "sdk_google",
            "sdk_gphone",
            "sdk_x86",
            "simulator",
            "ttvm",
            "vbox",
            "vbox86",
            "vbox86p",
            "virtualbox",
            "vmos",
            "x86"
    };

    /**
     * The existence of any one path, checked with File.exists, counts as a sign of an emulator;
     * file contents are not read.
     */
    private static final String[] VIRTUAL_FILES = {
            "/dev/qemu_pipe",
            "/dev/qemu_trace",
            "/dev/socket/baseband_genyd",
            "/dev/socket/genyd",
            "/dev/socket/qemud",
            "/dev/vboxguest",
            "/dev/vboxuser",
            "/fstab.vbox86",
            "/init.vbox86.rc",
            "/sys/qemu_trace",
            "/system/bin/androVM-prop",
            "/system/bin/droid4x-prop",
            "/system/bin/microvirt-prop",
            "/system/bin/nox-prop",
            "/system/bin/qemu-props",
            "/system/bin/ttVM-prop",
            "/system/bin/windroyed",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/ueventd.vbox86.rc"
    };

    /**
     * One installed match among these names is enough for hasAnyPackage to return true.
     */
    private static final String[] VIRTUAL_PACKAGES = {
            "com.bignox.app",
            "com.bignox.launcher",
            "com.bluestacks.appmart",
            "com.bluestacks.settings",
            "com.ldmnq.appstore",
            "com.ldmnq.launcher",
            "com.microvirt.launcher",
            "com.microvirt.market",
            "com.microvirt.memuime",
            "com.mumu.launcher",
            "com.netease.mumu",
            "com.vmos.app",
            "com.vmos.assistant",
            "com.vmos.pro",
            "com.vphone.launcher"
    };

    /**
     * Matched against each enabled input method's service name and ID.
     */
    private static final String[] VIRTUAL_INPUT_METHODS = {
            "bluestacks",
            "ldmnq",
            "memuime",
            "microvirt",
            "mumu",
            "nox"
    };

    public NativeUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Lowercases the value, with null becoming "", and returns true on the first term it contains;
     * terms are not lowercased here, so they must already be lowercase. No terms gives false,
     * while an empty term matches anything.
     */
    private boolean containsAny(String value, String... terms) {
        String normalizedValue = normalize(value);
        for (String term : terms) {
            if (normalizedValue.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Base64 PNG text without line breaks, or "" for a null drawable. A BitmapDrawable's
     * own bitmap is reused; any other drawable is drawn onto a new ARGB canvas at its intrinsic
     * size, clamped to at least 1x1 because intrinsic sizes can be -1 and createBitmap rejects
     * sizes below 1.
     */
    private String drawableToBase64(Drawable drawable) {
        if (drawable == null) {
            return "";
        }

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Appends a space after every value, so an unreadable key adds only a space; e.g. "ranchu" and
     * "goldfish" give "ranchu goldfish ", which one containsAny call can scan.
     */
    private String getSystemProperties(String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(getSystemProperty(key)).append(" ");
        }
        return sb.toString();
    }

    /**
     * android.os.SystemProperties is not public API, so it is reached by reflection; any failure
     * or a non-String result gives "". Values come back lowercased, which is why callers compare
     * against lowercase terms.
     */
    private String getSystemProperty(String key) {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            if (value instanceof String) {
                return ((String) value).toLowerCase(Locale.ROOT);
            }
        } catch (Exception ignore) {
            // An unreadable property counts as empty.
        }
        return "";
    }

    private boolean hasAnyFile(String... paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only enabled input methods are scanned; a missing InputMethodManager gives false.
     */
    private boolean hasAnyInputMethod(String... terms) {
        ReactApplicationContext context = getReactApplicationContext();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return false;
        }

        for (InputMethodInfo inputMethod : inputMethodManager.getEnabledInputMethodList()) {
            if (containsAny(inputMethod.getServiceName(), terms) || containsAny(inputMethod.getId(), terms)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, so each failure moves to
     * the next name and only all failing gives false.
     */
    private boolean hasAnyPackage(String... packageNames) {
        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        for (String packageName : packageNames) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignore) {
                // Keep checking the next known package.
            }
        }
        return false;
    }

    /**
     * Eleven lowercased Build fields are joined with spaces so one containsAny pass covers them
     * all. Because && binds tighter than ||, the middle test needs both brand and device to start
     * with "generic".
     */
    private boolean hasVirtualBuild() {
        String fingerprint = normalize(Build.FINGERPRINT);
        String model = normalize(Build.MODEL);
        String manufacturer = normalize(Build.MANUFACTURER);
        String hardware = normalize(Build.HARDWARE);
        String product = normalize(Build.PRODUCT);
        String board = normalize(Build.BOARD);
        String bootloader = normalize(Build.BOOTLOADER);
        String brand = normalize(Build.BRAND);
        String device = normalize(Build.DEVICE);
        String display = normalize(Build.DISPLAY);
        String serial = normalize(Build.SERIAL);
        String buildText = String.join(" ", fingerprint, model, manufacturer, hardware, product, board, bootloader, brand, device, display, serial);

        return startsWithAny(Build.FINGERPRINT, "generic", "unknown")
                || startsWithAny(Build.BRAND, "generic") && startsWithAny(Build.DEVICE, "generic")
                || containsAny(buildText, VIRTUAL_TERMS);
    }

    /**
     * True when ro.kernel.qemu or ro.boot.qemu reads "1", when any of seven hardware and product
     * properties contains a virtual term, or when either qemu init service property holds any
     * value.
     */
    private boolean hasVirtualSystemProperty() {
        String props = getSystemProperties("ro.hardware", "ro.product.board", "ro.product.brand", "ro.product.cpu.abi",
                "ro.product.device", "ro.product.manufacturer", "ro.product.model");
        return "1".equals(getSystemProperty("ro.kernel.qemu"))
                || "1".equals(getSystemProperty("ro.boot.qemu"))
                || containsAny(props, VIRTUAL_TERMS)
                || !getSystemProperty("init.svc.qemud").isEmpty()
                || !getSystemProperty("init.svc.qemu-props").isEmpty();
    }

    /**
     * Locale.ROOT keeps the device locale from changing how letters lowercase, which would break
     * matches against the term tables.
     */
    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Same contract as containsAny but with startsWith; e.g. a fingerprint "Generic/sdk/..."
     * becomes "generic/sdk/..." and matches "generic".
     */
    private boolean startsWithAny(String value, String... terms) {
        String normalizedValue = normalize(value);
        for (String term : terms) {
            if (normalizedValue.startsWith(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists activities resolving MAIN with LAUNCHER, so apps without one are left out and a
     * package with two launcher activities yields two maps with the same package. Each icon is
     * drawn and PNG-compressed, so cost grows with the number of entries.
     */
    @Override
    public void getInstalledApps(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherActivities = pm.queryIntentActivities(mainIntent, 0);
        WritableArray result = Arguments.createArray();
        for (ResolveInfo launcherActivity : launcherActivities) {
            String pkgName = launcherActivity.activityInfo.packageName;
            WritableMap map = Arguments.createMap();
            map.putString("package", pkgName);
            map.putString("name", launcherActivity.loadLabel(pm).toString());
            map.putString("icon", drawableToBase64(launcherActivity.loadIcon(pm)));
            result.pushMap(map);
        }

        promise.resolve(result);
    }

    /**
     * Falls back to "official" when ChannelUtil returns null or throws.
     */
    @Override
    public String getInstallSource() {
        try {
            String channel = ChannelUtil.getChannel(this.getReactApplicationContext());
            if (channel != null) {
                return channel;
            }
        } catch (Exception ex) {
            // ignore
        }
        return "official";
    }

    @Override
    public String getDeviceFlavor() {
        // A fixed value; nothing here reads the device.
        return "mobile";
    }

    @Override
    public String getRuntimeEnv() {
        // A fixed value; nothing here reads a build setting.
        return "production";
    }

    @Override
    public boolean isVirtualMachine() {
        // Cheap in-memory Build checks run first and package and input method queries last; the
        // first true skips the rest.
        return hasVirtualBuild()
                || hasVirtualSystemProperty()
                || hasAnyFile(VIRTUAL_FILES)
                || hasAnyPackage(VIRTUAL_PACKAGES)
                || hasAnyInputMethod(VIRTUAL_INPUT_METHODS);
    }

    @Override
    public boolean isSupportedGetInstalledAppsPermission() {
        try {
            // Checks only that the device defines the permission, not that it is granted.
            return getReactApplicationContext().getPackageManager().getPermissionInfo(InstalledAppsPermission, 0) != null;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    @Override
    public void requestGetInstalledAppsPermission(Promise promise) {
        // Not defined means there is nothing to request, so the call counts as granted.
        if (!isSupportedGetInstalledAppsPermission()) {
            promise.resolve(true);
            return;
        }

        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        // A null current activity also fails this test, so the promise resolves false.
        if (currentActivity instanceof PermissionAwareActivity) {
            if (ContextCompat.checkSelfPermission(getReactApplicationContext(), InstalledAppsPermission) == PackageManager.PERMISSION_GRANTED) {
                promise.resolve(true);
                return;
            }

            ((PermissionAwareActivity) currentActivity).requestPermissions(new String[]{InstalledAppsPermission}, REQUEST_CODE,
                    new PermissionListener() {
                        @Override
                        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            // Granted on the first entry resolves true; denial or an empty result
                            // array rejects with PERMISSION_DENIED. Returning true lets the
                            // activity drop this listener.
                            if (requestCode == REQUEST_CODE) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    promise.resolve(true);
                                } else {
                                    promise.reject("PERMISSION_DENIED", "GET_INSTALLED_APPS permission denied");
                                }
                            }
                            return true;
                        }
                    });
        } else {
            promise.resolve(false);
        }
    }

    @Override
    public void restartApp() {
        ReactApplicationContext context = getReactApplicationContext();
        // Without a launch intent the method returns and the process keeps running.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }

        ComponentName componentName = intent.getComponent();
        // makeRestartActivityTask clears the existing task. The restart intent must be started
        // before the process exits, or nothing would come back up.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * 安装APK
     *
     * @param apkPath APK路径
     */
    @Override
    public void installApk(String apkPath) {
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose paths cover the file, and nothing here catches it. The read grant
        // lets the installer open the content URI, and NEW_TASK is needed to start from an
        // application context.
        File file = new File(apkPath);
        ReactApplicationContext context = getReactApplicationContext();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri data = FileProvider.getUriForFile(context, "com.valnevio.turbo.fileProvider", file);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void openAppSettings() {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI targets this app's details screen; any failure, such as no
            // activity handling it, is only logged.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("NativeUtilModule", "openAppSettings error: " + e.getMessage());
        }
    }

    @Override
    public void getAppInfo(String bundleId, Promise promise) {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            PackageManager pm = context.getPackageManager();
            // An unknown package name throws NameNotFoundException, which resolves the promise
            // with null instead of a map.
            ApplicationInfo appInfo = pm.getApplicationInfo(bundleId, 0);
            WritableMap map = Arguments.createMap();
            map.putString("package", bundleId);
            map.putString("name", pm.getApplicationLabel(appInfo).toString());
            map.putString("icon", drawableToBase64(pm.getApplicationIcon(appInfo)));
            promise.resolve(map);
        } catch (PackageManager.NameNotFoundException ex) {
            promise.resolve(null);
        }
    }

    @Override
    public void startApp(String bundleId, Promise promise) {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            PackageManager pm = context.getPackageManager();
            // Resolves false both when the package has no launch intent and when starting it
            // throws.
            Intent intent = pm.getLaunchIntentForPackage(bundleId);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * PEM-encoded public key used only by v9Encrypt.
     */
    private static final String V9_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQQ3mL2TsBTk4G02xt6gAR7U7T\n6HWGKRJzXjx+jOoNaNnaHQjbcZsmRNjVL9gO5ZiSqR0xHu1/7YHen2I25rPoY+lW\nqpGqaj5foOS9nWQOe/jsJA+/itdKvZZH/Y247KDe7fQ80d/kZjVEY0+P50gZltc5\nz3NgPg+d0rSgRJu2XwIDAQAB\n-----END PUBLIC KEY-----";

    /**
     * Strips the PEM header, footer and whitespace, builds an X.509 RSA key and encrypts the UTF-8
     * bytes chunk by chunk, concatenating the cipher blocks before Base64. E.g. 300 bytes give
     * chunks of 117, 117 and 66, so three blocks. An empty string gives no blocks and "". PKCS#1
     * padding is random, so the same input yields different output each call; any failure is
     * logged and returns "".
     */
    @Override
    public String v9Encrypt(String str) {
        try {
            byte[] keyBytes = Base64.decode(
                    V9_PUBLIC_KEY.replace("-----BEGIN PUBLIC KEY-----", "")
                            .replace("-----END PUBLIC KEY-----", "")
                            .replaceAll("\\s", ""),
                    Base64.DEFAULT);
            java.security.spec.X509EncodedKeySpec keySpec = new java.security.spec.X509EncodedKeySpec(keyBytes);
            java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
            PublicKey rsaPublicKey = keyFactory.generatePublic(keySpec);
            Cipher pkcs1Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            pkcs1Cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            byte[] plainBytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // RSA with PKCS#1 padding and a 1024-bit key takes at most 117 bytes per block
            for (int offset = 0; offset < plainBytes.length; ) {
                int inputLen = Math.min(117, plainBytes.length - offset);
                byte[] blockBytes = pkcs1Cipher.doFinal(plainBytes, offset, inputLen);
                out.write(blockBytes, 0, blockBytes.length);
                offset += inputLen;
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("NativeUtilModule", "v9Encrypt error: " + e.getMessage());
            return "";
        }
    }

    @Override
    public void decrypt(String content, Promise promise) {
        // A marker's position in this list is the number it stands for, e.g. "MA" is 0 and "cw" is
        // 2.
        List<String> markers = Arrays.asList("MA", "cQ", "cw", "Yw", "Zg", "dA", "aA", "bQ", "aw", "bw", "Ow");
        try {
            // Null input throws inside the try and also resolves "".
            if (content.length() < 2) {
                promise.resolve("");
                return;
            }

            // 检查隐藏信息格式
            int skipCount = markers.indexOf(content.substring(0, 2));
            // The first two characters must be a marker, otherwise the result is "".
            if (skipCount == -1) {
                promise.resolve("");
                return;
            }

            // The first marker's index is also the number of extra characters to skip
            content = content.substring(skipCount + 2);
            // Too short or an unknown second marker also gives "".
            if (content.length() < 2) {
                promise.resolve("");
                return;
            }

            int remainder = markers.indexOf(content.substring(0, 2));
            if (remainder == -1) {
                promise.resolve("");
                return;
            }

            // The second marker's index is the number of '=' to append
            content = content.substring(2) + StringUtil.repeat("=", remainder);

            // 补充Base64内容到4的倍数
            int paddingNeeded = (4 - content.length() % 4) % 4;
            // Pads to a multiple of 4 before decoding; e.g. six characters left after the markers
            // with remainder 0 give (4 - 6 % 4) % 4 = 2 extra "=".
            byte[] data = Base64.decode(content + StringUtil.repeat("=", paddingNeeded), Base64.NO_WRAP);
            // Each decoded byte is inverted bitwise, so the payload bytes are the complements of
            // the text bytes.
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (~data[i]);
            }

            // Bytes become text with the platform default charset; any decoding failure above
            // resolves "" instead of rejecting.
            promise.resolve(new String(data));
        } catch (Exception e) {
            promise.resolve("");
        }
    }
}
