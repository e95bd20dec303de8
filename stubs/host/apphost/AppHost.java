/*
 * Host stand-in (Robolectric): does on the JVM what React Native's runtime and Android do on a
 * phone, nothing else. It launches MainActivity, gets the modules from the app's own package with
 * one React context, makes calls as JavaScript would, settles their promises, and does the host's
 * deliveries: the main looper, started services (KernelService in its ":core" process), the
 * service's command thread, the activities that a call starts, and a process that exits (the app is
 * launched anew). Run it with -Dtest=AppHost [-Dcalls='[[module, method, args...], ...]'].
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.valnevio.turbo.MainActivity;
import com.valnevio.turbo.MainApplication;
import com.valnevio.turbo.R;
import com.valnevio.turbo.vpn.KernelService;
import com.valnevio.turbo.vpn.KernelStateStore;
import com.valnevio.turbo.vpn.KernelWakeLockManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  /**
   * What one call gave: the synchronous return value, or how its promise was settled. It is the
   * promise that the module gets, as React Native's bridge hands one to each async method.
   */
  public static final class Result implements Promise {
    public boolean settled;
    /** A void call that takes no promise: it is done once it returns. */
    public boolean promiseless;
    public boolean resolved;
    public Object value;
    public String code;
    public String message;

    @Override
    public String toString() {
      if (!settled) {
        return promiseless ? "done" : "pending";
      }
      return resolved ? "resolve " + json(value) : "reject " + code + " " + message;
    }

    @Override
    public void resolve(Object resolvedValue) {
      settled = true;
      resolved = true;
      value = resolvedValue;
    }

    private void settle(String rejectCode, String rejectMessage) {
      settled = true;
      code = rejectCode == null ? "EUNSPECIFIED" : rejectCode;
      message = rejectMessage;
    }

    @Override
    public void reject(String rejectCode, String rejectMessage) {
      settle(rejectCode, rejectMessage);
    }

    @Override
    public void reject(String rejectCode, Throwable throwable) {
      settle(rejectCode, throwable.getMessage());
    }

    @Override
    public void reject(String rejectCode, String rejectMessage, Throwable throwable) {
      settle(rejectCode, rejectMessage);
    }

    @Override
    public void reject(Throwable throwable) {
      settle(null, throwable.getMessage());
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
      settle(null, throwable.getMessage());
    }

    @Override
    public void reject(String rejectCode, WritableMap userInfo) {
      settle(rejectCode, null);
    }

    @Override
    public void reject(String rejectCode, Throwable throwable, WritableMap userInfo) {
      settle(rejectCode, throwable.getMessage());
    }

    @Override
    public void reject(String rejectCode, String rejectMessage, WritableMap userInfo) {
      settle(rejectCode, rejectMessage);
    }

    @Override
    public void reject(String rejectCode, String rejectMessage, Throwable throwable, WritableMap userInfo) {
      settle(rejectCode, rejectMessage);
    }

    @Override
    public void reject(String rejectMessage) {
      settle(null, rejectMessage);
    }
  }

  /**
   * While open, a process exit is refused and its status recorded: on a phone Android ends the
   * process that exits, here the exit would end the JVM.
   */
  @SuppressWarnings("removal")
  public static final class ExitGuard implements AutoCloseable {
    public Integer status;
    private final SecurityManager previous = System.getSecurityManager();

    public ExitGuard() {
      System.setSecurityManager(new SecurityManager() {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int exitStatus) {
          status = exitStatus;
          throw new SecurityException("process exit");
        }
      });
    }

    @Override
    public void close() {
      System.setSecurityManager(previous);
    }
  }

  public MainActivity activity;
  public ActivityController<MainActivity> activityController;
  public BridgeReactContext reactContext;
  public final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, NativeModule> modules = new HashMap<>();
  private ServiceController<KernelService> kernel;
  private int startId;

  /** Started with -Dtest=AppHost: launches the app, then makes the -Dcalls calls in order. */
  @Test
  public void run() throws Exception {
    AppHost host = launch();
    System.out.println("fragment factory: "
        + host.activity.getSupportFragmentManager().getFragmentFactory().getClass().getName());
    System.out.println("boot splash theme: " + host.app.getResources().getResourceEntryName(R.style.BootTheme)
        + ", left on the activity: " + host.app.getResources().getResourceEntryName(host.activity.getThemeResId()));
    System.out.println("main component: " + ReflectionHelpers.callInstanceMethod(host.activity, "getMainComponentName"));
    System.out.println("modules: " + host.moduleNames());
    String calls = System.getProperty("calls");
    if (calls == null || calls.isEmpty()) {
      return;
    }
    // On a phone the user granted VPN consent before.
    ShadowVpnService.setPrepareResult(null);
    JSONArray list = new JSONArray(calls);
    for (int i = 0; i < list.length(); i++) {
      JSONArray call = list.getJSONArray(i);
      Object[] args = new Object[call.length() - 2];
      for (int a = 0; a < args.length; a++) {
        args[a] = call.get(a + 2);
      }
      int firstEvent = ReactBridgeShadows.EVENTS.size();
      shadowOf(host.app).clearNextStartedActivities();
      ExitGuard exit = new ExitGuard();
      String outcome;
      try (exit) {
        outcome = host.call(call.getString(0), call.getString(1), args).toString();
      } catch (InvocationTargetException e) {
        outcome = exit.status != null ? "process ended, status " + exit.status
            : "throws " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
      }
      System.out.println(call.getString(0) + "." + call.getString(1) + " -> " + outcome);
      for (ReactBridgeShadows.Event event : ReactBridgeShadows.EVENTS.subList(firstEvent, ReactBridgeShadows.EVENTS.size())) {
        System.out.println("  event " + event.name + " " + json(event.payload));
      }
      for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
        System.out.println("  activity action=" + started.getAction() + " data=" + started.getData()
            + " type=" + started.getType() + " component=" + (started.getComponent() == null ? null
            : started.getComponent().flattenToShortString()) + " flags=0x" + Integer.toHexString(started.getFlags()));
      }
      if (exit.status != null) {
        // Android starts the task that the ended process asked for: the app is launched anew.
        host = launch();
        System.out.println("  launched anew: " + host.activity.getClass().getName());
      }
    }
  }

  /** A fresh app process: MainActivity launched, nothing emitted, no kernel running. */
  public static AppHost launch() {
    AppHost host = new AppHost();
    Utils.init(host.app);
    ReactBridgeShadows.EVENTS.clear();
    ShadowVpnServiceBuilder.reset();
    KernelStateStore.update("none", 0, "");
    KernelWakeLockManager.releaseLock();
    host.setProcesses(false);
    host.activityController = Robolectric.buildActivity(MainActivity.class).setup();
    host.activity = host.activityController.get();
    host.reactContext = new BridgeReactContext(host.app);
    host.reactContext.onHostResume(host.activity);
    return host;
  }

  /** The module names that the app's own package serves. */
  public TreeSet<String> moduleNames() {
    return new TreeSet<>(appPackage().getReactModuleInfoProvider().getReactModuleInfos().keySet());
  }

  /** The module as React Native's TurboModuleManager makes it: once, with the event emitter set. */
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    return (T) modules.computeIfAbsent(name, key -> {
      NativeModule module = appPackage().getModule(key, reactContext);
      if (module == null) {
        throw new IllegalArgumentException("no module " + key);
      }
      ReflectionHelpers.setField(BaseJavaModule.class, module, "mEventEmitterCallback",
          ReflectionHelpers.callConstructor(CxxCallbackImpl.class));
      module.initialize();
      return module;
    });
  }

  private BaseReactPackage appPackage() {
    ReactNativeHost host = ((MainApplication) app).getReactNativeHost();
    List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(ReactNativeHost.class, host, "getPackages");
    for (ReactPackage reactPackage : packages) {
      if (reactPackage.getClass().getPackage().getName().startsWith("com.valnevio.turbo")) {
        return (BaseReactPackage) reactPackage;
      }
    }
    throw new IllegalStateException("the app's package is not registered");
  }

  /**
   * Calls a module method as JavaScript does. JSON objects and arrays become ReadableMap /
   * ReadableArray (readable ones pass as they are); the trailing Promise is the Result.
   */
  public Result call(String moduleName, String methodName, Object... args) throws Exception {
    NativeModule module = module(moduleName);
    Method method = null;
    for (Method candidate : module.getClass().getMethods()) {
      if (candidate.getName().equals(methodName)) {
        method = candidate;
      }
    }
    if (method == null) {
      throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    Result result = new Result();
    result.promiseless = method.getReturnType() == void.class
        && !Arrays.asList(types).contains(Promise.class);
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        values[i] = result;
      } else {
        values[i] = argument(types[i], i < args.length ? args[i] : null);
      }
    }
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Object returned = method.invoke(module, values);
    if (method.getReturnType() != void.class) {
      result.resolve(returned);
    }
    // Work that the call started on threads of its own (a payment) is waited for.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread)) {
        thread.join(5000);
      }
    }
    deliver();
    return result;
  }

  private static Object argument(Class<?> type, Object value) throws Exception {
    if (value == null || value == JSONObject.NULL) {
      return type == int.class ? 0 : type == double.class ? 0.0 : type == boolean.class ? false : null;
    }
    if (type == int.class) {
      return ((Number) value).intValue();
    }
    if (type == double.class) {
      return ((Number) value).doubleValue();
    }
    if (type == ReadableMap.class || type == ReadableArray.class) {
      return readable(value);
    }
    return value;
  }

  private static Object readable(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      JavaOnlyMap map = new JavaOnlyMap();
      for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object item = readable(object.get(key));
        if (item instanceof ReadableMap) {
          map.putMap(key, (ReadableMap) item);
        } else if (item instanceof ReadableArray) {
          map.putArray(key, (ReadableArray) item);
        } else if (item instanceof Boolean) {
          map.putBoolean(key, (Boolean) item);
        } else if (item instanceof Number) {
          map.putDouble(key, ((Number) item).doubleValue());
        } else if (item == null) {
          map.putNull(key);
        } else {
          map.putString(key, item.toString());
        }
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        Object item = readable(array.get(i));
        items.add(item instanceof Number ? ((Number) item).doubleValue() : item);
      }
      return JavaOnlyArray.from(items);
    }
    return value == JSONObject.NULL ? null : value;
  }

  /** As JSON text: maps, arrays and their nested values. */
  public static String json(Object value) {
    Object plain = plain(value);
    return plain instanceof String ? JSONObject.quote((String) plain) : String.valueOf(plain);
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      JSONObject object = new JSONObject();
      for (Map.Entry<String, Object> entry : ((ReadableMap) value).toHashMap().entrySet()) {
        try {
          object.put(entry.getKey(), plain(entry.getValue()));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
      return object;
    }
    if (value instanceof ReadableArray) {
      return plain(((ReadableArray) value).toArrayList());
    }
    if (value instanceof Map) {
      return plain(JavaOnlyMap.from((Map<String, Object>) value));
    }
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object item : (List<?>) value) {
        array.put(plain(item));
      }
      return array;
    }
    return value == null ? JSONObject.NULL : value;
  }

  /**
   * The host's deliveries, until nothing is left: the main looper, intents started for
   * KernelService (one instance, kept across commands), and the service's command thread.
   */
  public void deliver() {
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      if (!KernelService.class.getName().equals(intent.getComponent().getClassName())) {
        continue;
      }
      if (kernel == null) {
        kernel = Robolectric.buildService(KernelService.class, intent).create();
        setProcesses(true);
      }
      kernel.withIntent(intent).startCommand(0, ++startId);
      idleKernel();
    }
  }

  /** Runs the service's queued commands and what they broadcast; a stopped service is destroyed. */
  public void idleKernel() {
    Looper commandLooper = ReflectionHelpers.getField(kernel.get(), "commandLooper");
    shadowOf(commandLooper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    if (shadowOf(kernel.get()).isStoppedBySelf()) {
      kernel.destroy();
      kernel = null;
      setProcesses(false);
    }
  }

  /** The running KernelService, or null. */
  public KernelService kernelService() {
    return kernel == null ? null : kernel.get();
  }

  /** Hands an activity result to the modules, as React Native's host does. */
  public void activityResult(int requestCode, int resultCode) {
    reactContext.onActivityResult(activity, requestCode, resultCode, null);
    deliver();
  }

  private void setProcesses(boolean coreRunning) {
    List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null));
    if (coreRunning) {
      processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":core", android.os.Process.myPid() + 1, null));
    }
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
  }
}
