/*
 * Tests the NativeKernel module's start, stop, state, delay and revoke paths end to end: module,
 * KernelService, VPN tunnel, native kernel and back. Robolectric controls VPN consent through
 * ShadowVpnService.setPrepareResult, and ShadowVpnServiceBuilder records the tunnel the service
 * builds. Results come from AppHost.Result and from the events in ReactBridgeShadows.EVENTS. The
 * events are read in order, because the tests assert the exact sequence of state changes.
 */
package com.valnevio.turbo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import apphost.AppHost;
import apphost.ReactBridgeShadows;
import apphost.ShadowVpnServiceBuilder;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** NativeKernel's jobs, from the module through KernelService, the native kernel and back. */
@RunWith(RobolectricTestRunner.class)
public class KernelJobsTest {
  /**
   * Lists this app as the only game package, which becomes the tunnel's single allowed app.
   */
  private static final String GAME_RULE = "{\"gamePackages\":[\"com.valnevio.turbo\"]}";
  private AppHost host;

  @Before
  public void launch() {
    host = AppHost.launch();
    // A null prepare result means consent was already given, so start goes straight to the
    // service.
    ShadowVpnService.setPrepareResult(null);
    // Listening, as JavaScript's first use of the module makes it.
    host.module("NativeKernel");
  }

  /**
   * The start payload JavaScript sends; gameId, ipLibPath, proxyType and clientIp are checked
   * later as gid, ipLib, the rule's proxyType and the path report.
   */
  private static JavaOnlyMap startData(String gameRule) {
    return JavaOnlyMap.of("uid", 7, "gameId", 42, "arboard", 1, "proxyType", 2, "mac", "02:00:00:00:00:01",
        "version", "3.6.0", "clientIp", "10.0.0.5", "token", "t", "ipLibPath", "/data/ip.db",
        "startlist", "", "gameRule", gameRule);
  }

  private AppHost.Result kernel(String method, Object... args) throws Exception {
    return host.call("NativeKernel", method, args);
  }

  /** The onStateChanged events' "state[:message]", in order. */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (ReactBridgeShadows.Event event : ReactBridgeShadows.EVENTS) {
      if (event.name.equals("onStateChanged")) {
        ReadableMap state = (ReadableMap) event.payload;
        String message = state.getString("message");
        // An empty message is dropped, so a plain change reads "enforcing" and a failure reads
        // "none:" with its message.
        states.add(state.getString("state") + (message.isEmpty() ? "" : ":" + message));
      }
    }
    return states;
  }

  private String state() throws Exception {
    return ((ReadableMap) kernel("getState").value).getString("state");
  }

  @Test
  public void startRunsTheKernelThroughTheTunnel() throws Exception {
    AppHost.Result started = kernel("start", startData(GAME_RULE));
    // Code 0 with message success resolves only after the service reached enforcing.
    assertEquals(0, ((ReadableMap) started.value).getInt("code"));
    assertEquals("success", ((ReadableMap) started.value).getString("message"));
    // Exactly two state changes, waiting then enforcing, with nothing in between.
    assertEquals(Arrays.asList("waiting", "enforcing"), states());

    KernelConfig config = ReflectionHelpers.getField(host.kernelService(), "kernelConfig");
    assertEquals(42, config.gid);
    assertEquals("/data/ip.db", config.ipLib);
    // The game rule had no proxyType, so the start data's 2 is merged into the rule the kernel
    // receives.
    assertEquals(2, new JSONObject(config.gameRule).getInt("proxyType"));
    assertEquals(Arrays.asList("10.1.10.1/32"), ShadowVpnServiceBuilder.ADDRESSES);
    // A single IPv4 default route sends all traffic of the allowed apps into the tunnel.
    assertEquals(Arrays.asList("0.0.0.0/0"), ShadowVpnServiceBuilder.ROUTES);
    assertEquals(Arrays.asList("8.8.8.8"), ShadowVpnServiceBuilder.DNS_SERVERS);
    // Only packages named in gamePackages are let into the tunnel.
    assertEquals(Arrays.asList("com.valnevio.turbo"), ShadowVpnServiceBuilder.ALLOWED_APPS);
    assertEquals("enforcing", state());
  }

  @Test
  public void startAsksForConsentFirst() throws Exception {
    Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
    for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      // Set again on each pass, so both passes must ask for consent.
      ShadowVpnService.setPrepareResult(consent);
      AppHost.Result result = kernel("start", startData(GAME_RULE));
      // Start waits for the user's answer in the consent activity.
      assertFalse(result.settled);
      assertEquals(consent.getAction(), shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
      // Delivers the answer under request code 1, the code the module started the consent activity
      // with.
      host.activityResult(1, resultCode);
      // Neither answer resolves start: approval rejects with -3008 and cancellation with -3002.
      assertEquals(resultCode == Activity.RESULT_OK ? "-3008" : "-3002", result.code);
    }
    // No service was started in either case.
    assertNull(host.kernelService());
  }

  @Test
  public void startWithoutAnActivityRejects() throws Exception {
    // A non-null prepare result means consent is still needed.
    ShadowVpnService.setPrepareResult(new Intent());
    host = AppHost.launch();
    // A bare context has no current activity, so the consent dialog cannot be shown and start
    // rejects with -3009.
    host.reactContext = new BridgeReactContext(host.app);
    assertEquals("-3009", kernel("start", startData(GAME_RULE)).code);
  }

  @Test
  public void gameRuleIsCheckedAndItsProxyTypeWins() throws Exception {
    // A rule that is not JSON rejects with -3010 before any service starts.
    assertEquals("-3010", kernel("start", startData("not json")).code);
    assertNull(host.kernelService());
    kernel("start", startData("{\"proxyType\":5}"));
    KernelConfig config = ReflectionHelpers.getField(host.kernelService(), "kernelConfig");
    // A proxyType inside the rule wins over the 2 in the start data.
    assertEquals(5, new JSONObject(config.gameRule).getInt("proxyType"));
  }

  @Test
  public void aBadServiceRuleEndsInNone() {
    // Starts the service directly with a rule that is not JSON, skipping the module's check.
    KernelService.start(host.app, "{broken");
    // Runs the service's pending work so that its events are recorded before the assertion.
    host.deliver();
    // The service still announces waiting before it parses the rule, then ends in none with its
    // message.
    assertEquals(Arrays.asList("waiting", "none:无效的 VPN 配置"), states());
  }

  @Test
  public void aSecondStartReannouncesEnforcing() throws Exception {
    kernel("start", startData(GAME_RULE));
    kernel("start", startData(GAME_RULE));
    // A second start announces enforcing again without another waiting.
    assertEquals(Arrays.asList("waiting", "enforcing", "enforcing"), states());
  }

  @Test
  public void aTunnelOrKernelFailureEndsInNone() throws Exception {
    // Consent is not granted while the service starts directly, so it cannot build the tunnel.
    ShadowVpnService.setPrepareResult(new Intent());
    KernelService.start(host.app, new JSONObject().put("gid", 1).toString());
    host.deliver();
    assertEquals(Arrays.asList("waiting", "none:VPN 建立失败"), states());

    ReactBridgeShadows.EVENTS.clear();
    ShadowVpnService.setPrepareResult(null);
    ShadowVpnServiceBuilder.deviceDown = true;
    kernel("start", startData(GAME_RULE));
    // A failed network device makes the kernel's start fail; its code -1 ends the message.
    assertEquals(Arrays.asList("waiting", "none:Native 加速启动失败码: -1"), states());
  }

  @Test
  public void stopClosesTheTunnelAndStopsTheService() throws Exception {
    kernel("start", startData(GAME_RULE));
    assertNotNull(host.kernelService());
    // The wake lock is held while the kernel runs.
    assertTrue(KernelWakeLockManager.acquireLock(host.app).isHeld());
    // Cleared so that states shows only what stop emits.
    ReactBridgeShadows.EVENTS.clear();
    assertEquals(0, ((ReadableMap) kernel("stop").value).getInt("code"));
    // Stop emits a single none with an empty message, and then the service is gone.
    assertEquals(Arrays.asList("none"), states());
    assertNull("service stopped", host.kernelService());
    assertEquals("none", state());
  }

  @Test
  public void getStateAsksTheCoreProcessOnlyWhileItRuns() throws Exception {
    // Before any start the state is none.
    assertEquals("none", state());
    kernel("start", startData(GAME_RULE));
    long revision = KernelStateStore.getSnapshot().getRevision();
    ReadableMap state = (ReadableMap) kernel("getState").value;
    assertEquals("enforcing", state.getString("state"));
    // The snapshot's revision and a positive start time come back through getState; JavaScript
    // numbers arrive as doubles, so they are read with getDouble.
    assertEquals(revision, (long) state.getDouble("revision"));
    assertTrue(state.getDouble("startedAt") > 0);
  }

  @Test
  public void delayAndPathReportsComeFromTheKernel() throws Exception {
    // With no kernel running, getDelay resolves this JSON string with code -3007 instead of
    // rejecting.
    assertEquals("{\"code\":-3007,\"message\":\"waiting\"}", kernel("getDelay").value);
    kernel("start", startData(GAME_RULE));
    JSONObject delay = new JSONObject((String) kernel("getDelay").value);
    assertEquals(42, delay.getInt("gid"));
    // While running, the JSON carries the gid from the start data and a delay key.
    assertTrue(delay.has("delay"));

    // The second recorded event is the path report sent during start.
    ReactBridgeShadows.Event path = ReactBridgeShadows.EVENTS.get(1);
    assertEquals("onMessage", path.name);
    assertEquals("path_report", ((ReadableMap) path.payload).getString("type"));
    JSONObject report = new JSONObject(((ReadableMap) path.payload).getMap("data").getString("message"));
    // The report carries the clientIp given in the start data.
    assertEquals("10.0.0.5", report.getString("clientIp"));

    kernel("stop");
    // After stop, getDelay answers as it did before start.
    assertEquals("{\"code\":-3007,\"message\":\"waiting\"}", kernel("getDelay").value);
  }

  @Test
  public void revokedConsentStopsTheService() throws Exception {
    kernel("start", startData(GAME_RULE));
    ReactBridgeShadows.EVENTS.clear();
    host.kernelService().onRevoke();
    // Runs the kernel's pending work, so the revoke's stop completes before the checks.
    host.idleKernel();
    // A revoked consent emits only none, with its own message.
    assertEquals(Arrays.asList("none:VPN 授权已被系统撤销"), states());
    assertNull(host.kernelService());
  }

  /** Waits, at most 2 s, until the thread waits for a lock. */
  private static void awaitBlocked(Thread thread) {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
    // Ends after 2 s even if the thread never blocks, so a wrong wait can make a later assertion
    // fail but never hangs the test.
    while (thread.getState() != Thread.State.BLOCKED && System.nanoTime() < end) {
      Thread.yield();
    }
  }

  /** A start that is running, or that the command thread has taken, when the service is destroyed. */
  @Test
  public void aDestroyDuringAStartLeavesNoTunnelOpen() throws Exception {
    // Captured so the establish hook can wait until the test thread blocks.
    Thread main = Thread.currentThread();
    for (boolean running : new boolean[] {true, false}) {
      CountDownLatch establishing = new CountDownLatch(1);
      // Called while the tunnel is being established; the latch tells the test that establishing
      // has begun.
      ShadowVpnServiceBuilder.onEstablish = () -> {
        establishing.countDown();
        if (running) {
          // Holds the establish step until destroy is already waiting on a lock, which forces the
          // destroy into the middle of establishing.
          awaitBlocked(main);
        }
      };
      ServiceController<KernelService> controller = Robolectric.buildService(KernelService.class).create();
      KernelService service = controller.get();
      // Read by reflection so the test can wait for the thread that handles commands.
      Thread commandThread = ReflectionHelpers.<Looper>getField(service, "commandLooper").getThread();
      Intent start = new Intent().putExtra("VPNServiceCommand", KernelService.VPNServiceCommand.start)
          .putExtra("serviceRule", new JSONObject().put("gid", 1).toString());
      if (running) {
        // The running case: the command thread starts establishing while the test goes on to
        // destroy.
        service.onStartCommand(start, 0, 1);
        assertTrue(establishing.await(5, TimeUnit.SECONDS));
        controller.destroy();
      } else {
        // The taken case: the test holds the service's monitor, so the command thread takes the
        // start but blocks before running it.
        synchronized (service) {
          service.onStartCommand(start, 0, 1);
          awaitBlocked(commandThread);
          // Destroys while the command thread is still blocked, so its start runs only after
          // destroy.
          controller.destroy();
        }
      }
      // Waits for the command thread to finish its start before checking that no tunnel remained.
      commandThread.join(5000);
      // In both cases the tunnel's descriptor must end closed, and the state store must read none.
      assertNull("tunnel left open, running=" + running, ReflectionHelpers.getField(service, "vpnFileDescriptor"));
      assertEquals("none", KernelStateStore.getSnapshot().getState());
    }
  }
}
