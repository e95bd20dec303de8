/*
 * Connects JavaScript callers to a VPN kernel service. Commands go out through start and stop,
 * which call KernelService. State and reports come back as broadcasts to vpnFilterReceiver: state
 * broadcasts become onStateChanged events, path reports become onMessage events, and the latest
 * delay report is cached for getDelay. getState asks a content provider directly, or answers
 * "none" without asking when no ":core" process is listed. The receiver is registered in the
 * constructor and removed in invalidate.
 */
package com.valnevio.turbo.modules;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.valnevio.turbo.vpn.KernelConstants;
import com.valnevio.turbo.vpn.KernelService;

import java.util.List;

import org.json.JSONObject;

public class NativeKernelModule extends NativeKernelSpec {
    public static final String NAME = NativeKernelSpec.NAME;
    /**
     * Request code passed with the VPN consent activity; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int VPN_SERVICE_REQUEST = 1;

    /**
     * Written by the receiver callback and read by getDelay, which may run on different threads.
     * Null means no delay report has arrived since construction or the last stop.
     */
    private volatile String delayMessage = null;
    /**
     * Also acts as the "receiver is registered" flag that registerReceiver and unregisterReceiver
     * check.
     */
    private IntentFilter vpnFilter = null;

    public NativeKernelModule(ReactApplicationContext reactContext) {
        super(reactContext);
        registerReceiver();
    }

    /**
     * A null bundle or missing keys fall back to "none", 0, "" and 0. Longs are widened to doubles
     * because the map has no long type, so revision 1234567 becomes 1234567.0.
     */
    private WritableMap createStateMap(Bundle data) {
        WritableMap state = Arguments.createMap();
        state.putString("state", data != null ? data.getString("state", "none") : "none");
        state.putDouble("startedAt", data == null ? 0 : data.getLong("startedAt", 0));
        state.putString("message", data != null ? data.getString("message", "") : "");
        state.putDouble("revision", data != null ? data.getLong("revision", 0) : 0);
        return state;
    }

    /**
     * Answers true when the ActivityManager or its process list is unavailable, so getState then
     * queries the provider instead of reporting "none". For package "a.b" it looks for a process
     * named "a.b:core".
     */
    private boolean isCoreProcessRunning() {
        ActivityManager activityManager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return true;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }

        String coreProcessName = getReactApplicationContext().getPackageName() + ":core";
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (coreProcessName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The vpnFilter check makes repeat calls do nothing. RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts sent from this app.
     */
    private void registerReceiver() {
        if (vpnFilter == null) {
            vpnFilter = new IntentFilter();
            vpnFilter.addAction(KernelConstants.getActionVpnFilter());
            vpnFilter.addAction(KernelConstants.getActionVpnState());
            ContextCompat.registerReceiver(
                    getReactApplicationContext(),
                    vpnFilterReceiver,
                    vpnFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
        }
    }

    /**
     * Clearing vpnFilter first keeps a second invalidate from unregistering twice.
     */
    private void unregisterReceiver() {
        if (vpnFilter != null) {
            vpnFilter = null;
            getReactApplicationContext().unregisterReceiver(vpnFilterReceiver);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        unregisterReceiver();
    }

    private final BroadcastReceiver vpnFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (KernelConstants.getActionVpnState().equals(action)) {
                emitOnStateChanged(createStateMap(intent.getExtras()));
                return;
            }
            if (KernelConstants.getActionVpnFilter().equals(action)) {
                // With no "work" extra, the default 0xFF matches neither branch, so the broadcast
                // is ignored.
                int work = intent.getIntExtra("work", 0xFF);
                // 2: delay report
                if (work == 2) {
                    // The raw string is kept and later returned unchanged by getDelay.
                    delayMessage = intent.getStringExtra("message");
                }
                // 0: path report
                if (work == 0) {
                    WritableMap data = Arguments.createMap();
                    data.putString("message", intent.getStringExtra("message"));
                    WritableMap pathReportMessage = Arguments.createMap();
                    pathReportMessage.putString("type", "path_report");
                    pathReportMessage.putMap("data", data);
                    emitOnMessage(pathReportMessage);
                }
            }
        }
    };

    @Override
    public String getName() {
        return NativeKernelSpec.NAME;
    }

    @Override
    public void getState(Promise promise) {
        try {
            if (!isCoreProcessRunning()) {
                Bundle state = new Bundle();
                state.putString("state", "none");
                state.putLong("startedAt", 0L);
                state.putString("message", "");
                // The revision is elapsed realtime in microseconds, so 5000000000 ns gives
                // 5000000.
                state.putLong("revision", SystemClock.elapsedRealtimeNanos() / 1000L);
                promise.resolve(createStateMap(state));
                return;
            }

            // The authority is the package name plus ".kernelState". The call runs synchronously
            // on the calling thread.
            Uri kernelStateUri = Uri.parse("content://" + getReactApplicationContext().getPackageName() + ".kernelState");
            Bundle state = getReactApplicationContext().getContentResolver().call(kernelStateUri, "getState", null, null);
            if (state == null) {
                // An empty reply is rejected with the same code used for thrown exceptions.
                promise.reject("KERNEL_STATE_QUERY_FAILED", "VPN 状态查询返回为空");
                return;
            }
            promise.resolve(createStateMap(state));
        } catch (Exception e) {
            promise.reject("KERNEL_STATE_QUERY_FAILED", e.getMessage(), e);
        }
    }

    @Override
    public void getDelay(Promise promise) {
        String data = delayMessage;
        if (data == null) {
            // The JSONObject output below replaces this literal and carries the same keys. The
            // literal is returned only if building the JSON throws.
            data = "{\"code\":-3007,\"message\":\"waiting\"}";
            try {
                JSONObject serviceData = new JSONObject();
                serviceData.put("code", -3007);
                serviceData.put("message", "waiting");
                data = serviceData.toString();
            } catch (Exception ignored) {
            }
        }
        promise.resolve(data);
    }

    @Override
    public void start(ReadableMap data, Promise promise) {
        // A non-null intent means user consent is still needed. In that case this call never
        // starts the kernel: it rejects either way, using -3008 when consent was granted so the
        // caller knows to call start again.
        Intent vpnIntent = VpnService.prepare(getReactApplicationContext());
        if (vpnIntent != null) {
            Activity activity = getReactApplicationContext().getCurrentActivity();
            if (activity == null) {
                promise.reject("-3009", "未找到当前Activity");
                return;
            }

            // The listener removes itself only on a matching request code. If no such result ever
            // arrives, the promise stays pending and the listener stays attached.
            getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    if (requestCode == VPN_SERVICE_REQUEST) {
                        // 移除监听避免多次回调
                        getReactApplicationContext().removeActivityEventListener(this);
                        if (resultCode == Activity.RESULT_OK) {
                            promise.reject("-3008", "请求重新加速");
                        } else {
                            promise.reject("-3002", "暂未获得VPN授权");
                        }
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {
                }
            });

            activity.startActivityForResult(vpnIntent, VPN_SERVICE_REQUEST);
            return;
        }

        WritableMap result = Arguments.createMap();
        result.putInt("code", 0);
        result.putString("message", "success");

        int uid = data.getInt("uid");
        int gameId = data.getInt("gameId");
        int arboard = data.getInt("arboard");
        int proxyType = data.getInt("proxyType");
        String mac = data.getString("mac");
        String version = data.getString("version");
        String clientIp = data.getString("clientIp");
        String token = data.getString("token");
        String dbPath = data.getString("ipLibPath");
        String startList = data.getString("startlist");
        String gameRule = data.getString("gameRule");

        try {
            // gameRule must be JSON object text, and a parse failure is rejected as -3010.
            // proxyType is added only when it is absent, so a value already in gameRule wins.
            // gameRule is then passed on as a string rather than as a nested object.
            JSONObject gameRuleJson = new JSONObject(gameRule);
            if (!gameRuleJson.has("proxyType")) {
                gameRuleJson.put("proxyType", proxyType);
                gameRule = gameRuleJson.toString();
            }
            JSONObject jsonData = new JSONObject();
            jsonData.put("uid", uid);
            jsonData.put("gid", gameId);
            jsonData.put("arboard", arboard);
            jsonData.put("mac", mac);
            jsonData.put("version", version);
            jsonData.put("clientIp", clientIp);
            jsonData.put("token", token);
            jsonData.put("startlist", startList);
            jsonData.put("gameRule", gameRule);
            jsonData.put("IPLib", dbPath);

            // An exception thrown while starting the service is also reported as -3010.
            KernelService.start(getReactApplicationContext(), jsonData.toString());
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("-3010", "JSON parse error: " + e.getMessage());
        }
    }

    @Override
    public void stop(Promise promise) {
        WritableMap result = Arguments.createMap();
        result.putInt("code", 0);
        result.putString("message", "success");
        // Clearing the cached report makes getDelay answer "waiting" until a new delay broadcast
        // arrives.
        KernelService.stop(getReactApplicationContext());
        delayMessage = null;
        promise.resolve(result);
    }
}
