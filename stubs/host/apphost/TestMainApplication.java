/*
 * Host stand-in (Robolectric): the application that robolectric.properties names. It prepares
 * React Native to load on the JVM, as the phone's runtime would, before MainApplication.onCreate.
 */
package apphost;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;
import com.valnevio.turbo.MainApplication;

public class TestMainApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    super.onCreate();
  }
}
