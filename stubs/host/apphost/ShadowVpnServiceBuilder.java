/*
 * Host stand-in (Robolectric shadow): the tun device behind VpnService.Builder, which the JVM has
 * not. Addresses go through the InetAddress overloads, allowed apps must be installed, and
 * establish() opens a real descriptor, or gives null while VPN consent is missing.
 */
package apphost;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** What the last established tunnel was configured with. */
  public static final List<String> ADDRESSES = new ArrayList<>();
  public static final List<String> ROUTES = new ArrayList<>();
  public static final List<String> DNS_SERVERS = new ArrayList<>();
  public static final List<String> ALLOWED_APPS = new ArrayList<>();
  /** A device that is down hands the kernel a descriptor that is not open. */
  public static boolean deviceDown;
  /** Runs on the command thread as establish() begins, while a start holds the service. */
  public static Runnable onEstablish = () -> {};

  @RealObject
  private VpnService.Builder realBuilder;
  private final List<String> addresses = new ArrayList<>();
  private final List<String> routes = new ArrayList<>();
  private final List<String> dnsServers = new ArrayList<>();
  private final List<String> allowedApps = new ArrayList<>();

  public static void reset() {
    ADDRESSES.clear();
    ROUTES.clear();
    DNS_SERVERS.clear();
    ALLOWED_APPS.clear();
    deviceDown = false;
    onEstablish = () -> {};
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
    addresses.add(address + "/" + prefixLength);
    return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
    routes.add(address + "/" + prefixLength);
    return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) throws IOException {
    dnsServers.add(address);
    return realBuilder.addDnsServer(InetAddress.getByName(address));
  }

  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName)
      throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    allowedApps.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    onEstablish.run();
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    ADDRESSES.clear();
    ROUTES.clear();
    DNS_SERVERS.clear();
    ALLOWED_APPS.clear();
    ADDRESSES.addAll(addresses);
    ROUTES.addAll(routes);
    DNS_SERVERS.addAll(dnsServers);
    ALLOWED_APPS.addAll(allowedApps);
    File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
    ParcelFileDescriptor device = ParcelFileDescriptor.open(tun,
        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    if (deviceDown) {
      new FileInputStream(device.getFileDescriptor()).close();
    }
    return device;
  }
}
