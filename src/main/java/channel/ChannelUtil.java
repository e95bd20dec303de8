package channel;

import android.content.Context;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the distribution channel written into the installed APK as an empty
 * META-INF/channel_&lt;name&gt; entry.
 */
public final class ChannelUtil {
  private static final String CHANNEL_PREFIX = "META-INF/channel_";

  private ChannelUtil() {
  }

  /**
   * The first channel entry's name, or null when there is none or the APK can't be read.
   */
  public static String getChannel(Context context) {
    try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
      Enumeration<? extends ZipEntry> entries = apk.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        if (name.startsWith(CHANNEL_PREFIX)) {
          return name.substring(CHANNEL_PREFIX.length());
        }
      }
    } catch (Exception e) {
      // An unreadable APK has no channel.
    }
    return null;
  }
}
