/*
 * Runs the VPN tunnel as a foreground service. Start and stop intents are queued to one handler
 * thread and processed one at a time under the service's lock. A start parses the JSON rule into
 * KernelConfig, establishes the tunnel and hands its file descriptor to native code. Native code
 * reports back through above_message and asks for connection owners through above_processName.
 * Each state change is written to KernelStateStore and broadcast with the store's revision, and a
 * non-null vpnFileDescriptor marks the tunnel as running.
 */
package com.valnevio.turbo.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.system.OsConstants;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("VpnServicePolicy")
public class KernelService extends VpnService {
    private static final String TAG = "VPN.KernelService";
    private static final int DEFAULT_MTU = 1420;

    /**
     * The service sets only none, waiting and enforcing. A start time is kept only for enforcing
     * and stats.
     */
    private enum VPNServiceState { none, waiting, enforcing, stats }
    public enum VPNServiceCommand { run, start, stop, watchdog }

    /**
     * above_message compares incoming work codes with these ordinals (pathReport 0, trafficReport
     * 1, delayDisplay 2, delayReport 11), so reordering the constants changes which codes are
     * forwarded.
     */
    private enum NativeWorkCommand {
        pathReport, trafficReport, delayDisplay,
        processName, router, dns, connection, packet, verified,
        message, error, delayReport, hostReport
    }

    private final KernelNotificationManager notifManager = new KernelNotificationManager();
    private KernelConfig kernelConfig = new KernelConfig();

    /**
     * Non-null exactly while a tunnel is established. Start handling checks it so a second tunnel
     * is never opened, and doCleanup closes and clears it.
     */
    private volatile ParcelFileDescriptor vpnFileDescriptor = null;
    private volatile Looper commandLooper;
    private volatile CommandHandler commandHandler;
    /**
     * Makes doCleanup run once. The first call sets it, and startVpnProcess and the invalid-config
     * path reset it.
     */
    private final AtomicBoolean cleaned = new AtomicBoolean();

    /**
     * Compared in changeServiceState to skip repeats. currentStartedAt is in epoch seconds, or 0
     * outside enforcing and stats.
     */
    private volatile VPNServiceState currentServiceState = VPNServiceState.none;
    private volatile long currentStartedAt = 0;

    // -------------------------------------------------------------------------
    // 初始化静态 Native 加载
    // -------------------------------------------------------------------------
    static {
        // The native methods below need this library; if it cannot load, the whole process exits
        // with status 1.
        try {
            System.loadLibrary("turbo");
        } catch (UnsatisfiedLinkError e) {
            System.exit(1);
        }
    }

    /**
     * startVpnProcess passes an empty bind string and treats any return value other than 0 as a
     * failed start.
     */
    private native int jni_speedUP(int sdkVersion, int fd, int uid, int gid, String mac, String version, String clientIp, String startList, String gameRule, String bind, String ipLib);

    private native void jni_speedDown();

    @Keep
    private void above_message(final int work, final String msg) {
        if (work == NativeWorkCommand.delayDisplay.ordinal() ||
            work == NativeWorkCommand.trafficReport.ordinal() ||
            work == NativeWorkCommand.delayReport.ordinal() ||
            work == NativeWorkCommand.pathReport.ordinal()) {
            Intent broadcast = new Intent(KernelConstants.getActionVpnFilter());
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("work", work);
            broadcast.putExtra("message", msg);
            Utils.getApp().sendBroadcast(broadcast);
        }
    }

    /**
     * Called from native code to name the app behind a TCP or UDP connection. From Android Q the
     * owner uid comes from getConnectionOwnerUid; earlier versions use the uid passed in. Returns
     * the first package of that uid, or null for other protocols, an owner of -1, no packages, or
     * any exception.
     */
    @Keep
    private String above_processName(final int uid, final int protocol, final String source, final int sport, final String dest, final int dport) {
        if (protocol == OsConstants.IPPROTO_TCP || protocol == OsConstants.IPPROTO_UDP) {
            try {
                int ownerUid = uid;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm == null) return null;
                    ownerUid = cm.getConnectionOwnerUid(
                        protocol,
                        new InetSocketAddress(source, sport),
                        new InetSocketAddress(dest, dport)
                    );
                }
                if (ownerUid != -1) {
                    String[] packageNames = getPackageManager().getPackagesForUid(ownerUid);
                    if (packageNames != null && packageNames.length >= 1) return packageNames[0];
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * startedAt is kept only for enforcing and stats, so waiting with 123 is stored as 0, and a
     * null message becomes empty. Without force, a call that matches the current state, start time
     * and message does nothing. Otherwise the store is updated and a broadcast carries its new
     * revision.
     */
    private void changeServiceState(final VPNServiceState state, final long startedAt, final String message, final boolean force) {
        long normalizedStartedAt = (state == VPNServiceState.enforcing || state == VPNServiceState.stats) ? startedAt : 0;
        String normalizedMessage = message == null ? "" : message;

        // State and start time are compared with this service's fields, but the message is
        // compared with the store's snapshot.
        KernelStateStore.Snapshot current = KernelStateStore.getSnapshot();
        if (!force &&
            currentServiceState == state &&
            currentStartedAt == normalizedStartedAt &&
            normalizedMessage.equals(current.getMessage())) {
            return;
        }

        Log.d(TAG, "VPN 状态变更: " + currentServiceState + " -> " + state);
        currentServiceState = state;
        currentStartedAt = normalizedStartedAt;

        KernelStateStore.Snapshot snapshot = KernelStateStore.update(
            state.name(),
            normalizedStartedAt,
            normalizedMessage
        );

        Intent broadcast = new Intent(KernelConstants.getActionVpnState());
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("state", state.name());
        broadcast.putExtra("startedAt", normalizedStartedAt);
        broadcast.putExtra("message", normalizedMessage);
        broadcast.putExtra("revision", snapshot.getRevision());
        Utils.getApp().sendBroadcast(broadcast);
    }

    /**
     * Native shutdown runs before the fd is closed, and only when a tunnel exists. Failures there
     * are ignored, so the state still becomes none with the given message. Once the flag is set,
     * later calls change nothing.
     */
    private void doCleanup(final String message) {
        if (!cleaned.compareAndSet(false, true)) return;
        Log.i(TAG, "doCleanup(): 正在断开 VPN 与底层连接");
        if (vpnFileDescriptor != null) {
            try { jni_speedDown(); } catch (Exception ignored) {}
            try { vpnFileDescriptor.close(); } catch (Exception ignored) {}
            vpnFileDescriptor = null;
        }
        changeServiceState(VPNServiceState.none, 0, message, false);
    }

    /**
     * Sends a start command, with the JSON rule as serviceRule, through the foreground-start
     * helper.
     */
    public static void start(Context self, String rule) {
        Intent serviceIntent = new Intent(self, KernelService.class);
        serviceIntent.putExtra("VPNServiceCommand", VPNServiceCommand.start);
        serviceIntent.putExtra("serviceRule", rule);
        KernelNotificationManager.startSafeForegroundService(self, serviceIntent);
    }

    private void startVpnProcess() {
        if (vpnFileDescriptor != null) {
            changeServiceState(VPNServiceState.enforcing, currentStartedAt, "", true);
            return;
        }

        cleaned.set(false);
        notifManager.startNotification(this, "开启加速");

        try {
            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession(AppUtils.getAppName())
                .setMtu(DEFAULT_MTU)
                .addAddress("10.1.10.1", 32)
                .addRoute("0.0.0.0", 0);

            // arBoard 1 selects 8.8.8.8. Any other value, including 0 from a missing key, selects
            // 114.114.114.114.
            builder.addDnsServer(kernelConfig.arBoard == 1 ? "8.8.8.8" : "114.114.114.114");

            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }

            // null makes the VPN follow the system's default network.
            setUnderlyingNetworks(null);
            // Has to run before establish, because allowed applications are fixed when the tunnel
            // is built.
            KernelRuleManager.applyAppFilters(builder, kernelConfig.gameRule);

            vpnFileDescriptor = builder.establish();
            if (vpnFileDescriptor == null) throw new Exception("VPN 建立失败");

            Log.d(TAG, "VPN 建立成功");

            int ret = jni_speedUP(sdk, vpnFileDescriptor.getFd(), kernelConfig.uid, kernelConfig.gid, kernelConfig.macAddress, kernelConfig.version, kernelConfig.clientIp, kernelConfig.startList, kernelConfig.gameRule, "", kernelConfig.ipLib);
            if (ret != 0) throw new Exception("Native 加速启动失败码: " + ret);

            // Stored in whole seconds, so 12345678 ms becomes 12345.
            changeServiceState(VPNServiceState.enforcing, System.currentTimeMillis() / 1000L, "", false);
            Log.d(TAG, "Native 调用完成");

        } catch (Exception e) {
            Log.e(TAG, "start VPN Process Error: " + e.getMessage());
            doCleanup(e.getMessage());
        }
    }

    /**
     * Goes through the foreground helper too, so onStartCommand posts the notification before the
     * stop is queued.
     */
    public static void stop(Context self) {
        Intent serviceIntent = new Intent(self, KernelService.class);
        serviceIntent.putExtra("VPNServiceCommand", VPNServiceCommand.stop);
        KernelNotificationManager.startSafeForegroundService(self, serviceIntent);
    }

    /**
     * The tunnel is closed and the state set to none first. Then the notification is removed and
     * the wake lock released. Errors in those two steps are only logged, so stopSelf is still
     * reached.
     */
    private void stopVpnProcess(final String message) {
        doCleanup(message);

        // 移除并停止前台通知
        try {
            notifManager.stopNotification(this);
            Log.d(TAG, "停止前台通知完成");
        } catch (Exception e) {
            Log.e(TAG, "停止前台通知失败: " + e.getMessage());
        }

        // 释放 WakeLock
        try {
            KernelWakeLockManager.releaseLock();
            Log.d(TAG, "释放唤醒锁完成");
        } catch (Exception e) {
            Log.e(TAG, "释放唤醒锁失败: " + e.getMessage());
        }

        // 停止服务
        stopSelf();
        Log.d(TAG, "服务结束");
    }

    // -------------------------------------------------------------------------
    // Service 生命周期
    // -------------------------------------------------------------------------
    @Override
    public void onCreate() {
        // Resets the shared store to none before any command runs, then goes foreground and starts
        // the command thread that the handler uses.
        super.onCreate();
        KernelStateStore.update("none", 0, "");
        notifManager.startNotification(KernelService.this, "服务已启动");
        HandlerThread thread = new HandlerThread("VPN.KernelService command", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        commandLooper = thread.getLooper();
        commandHandler = new CommandHandler(commandLooper);
    }

    @Override
    public synchronized void onDestroy() {
        Log.d(TAG, "onDestroy(): Service is being destroyed");
        // Holding the service lock, cleanup waits for a running command and so also closes the
        // tunnel that a start opens. It runs before the looper quits, and queued commands are
        // dropped so none run afterwards.
        doCleanup("");
        if (commandHandler != null) {
            commandHandler.removeCallbacksAndMessages(null);
        }
        if (commandLooper != null) {
            commandLooper.quitSafely();
            commandLooper = null;
        }
        notifManager.stopNotification(KernelService.this);
        KernelWakeLockManager.releaseLock();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        Intent message = new Intent();
        message.putExtra("VPNServiceCommand", VPNServiceCommand.stop);
        message.putExtra("message", "VPN 授权已被系统撤销");
        if (commandHandler != null) {
            commandHandler.queue(message);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // 每次启动命令都重新声明前台服务
        try {
            notifManager.startNotification(KernelService.this, "执行加速");
        } catch (Exception e) {
            Log.e(TAG, "防御性启动前台服务失败: " + e.getMessage());
        }
        // With START_STICKY the system may restart the service with a null intent, and such a
        // restart stops the service instead of opening a tunnel.
        if (intent == null) {
            Log.w(TAG, "Service rebuilt by system with null intent, stopping.");
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The shared lock is held for at most 60 seconds per command unless it is released
            // earlier. If acquireLock returns null, this call throws, the error is logged and the
            // command is not queued.
            PowerManager.WakeLock lock = KernelWakeLockManager.acquireLock(KernelService.this);
            lock.acquire(60000);
            if (commandHandler != null) {
                commandHandler.queue(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onStartCommand: " + e.getMessage());
        }
        return START_STICKY;
    }

    private final class CommandHandler extends Handler {
        public CommandHandler(final Looper looper) { super(looper); }

        private void processIntent(final Intent intent) {
            if (intent == null) return;
            // Intents without a VPNServiceCommand extra are ignored. run and watchdog match no
            // branch.
            VPNServiceCommand cmdEnum = (VPNServiceCommand) intent.getSerializableExtra("VPNServiceCommand");
            if (cmdEnum == null) return;

            if (cmdEnum == VPNServiceCommand.start) {
                // A repeated start keeps the tunnel and rebroadcasts enforcing with the original
                // start time.
                if (vpnFileDescriptor != null) {
                    changeServiceState(VPNServiceState.enforcing, currentStartedAt, "", true);
                    return;
                }
                // waiting is broadcast before parsing, so a bad rule shows waiting and then none.
                changeServiceState(VPNServiceState.waiting, 0, "", false);
                KernelConfig config = KernelConfig.parse(intent.getStringExtra("serviceRule"));
                if (config == null) {
                    Log.e(TAG, "Invalid rule, aborting VPN start.");
                    // Resetting the flag lets the following doCleanup run even after an earlier
                    // cleanup, so the error message reaches the state.
                    cleaned.set(false);
                    doCleanup("无效的 VPN 配置");
                    return;
                }
                kernelConfig = config;
                startVpnProcess();
            } else if (cmdEnum == VPNServiceCommand.stop) {
                stopVpnProcess(intent.getStringExtra("message"));
            }
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            try {
                // Locking on the service keeps this from running at the same time as other code
                // that also locks on it, onDestroy too. A command taken off the queue before
                // onDestroy that gets the lock after it is dropped.
                synchronized (KernelService.this) {
                    if (commandLooper == null) return;
                    processIntent((Intent) msg.obj);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error handling message", e);
                doCleanup(e.getMessage() == null ? "VPN 服务异常" : e.getMessage());
            }
        }

        /**
         * Wraps the intent as message what 1; a null intent is not queued.
         */
        public void queue(Intent intent) {
            if (intent == null) return;
            Message msg = obtainMessage(1, intent);
            sendMessage(msg);
        }
    }
}
