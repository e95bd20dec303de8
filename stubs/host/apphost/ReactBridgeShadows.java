/*
 * Host stand-in (Robolectric shadows): React Native's native bridge, which only runs on a phone.
 * Maps and arrays stay in Java, and the event emitter callback records what a module emits.
 */
package apphost;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.runtime.hermes.HermesInstance;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

public final class ReactBridgeShadows {
  private ReactBridgeShadows() {
  }

  /** An emitted event: its name and payload. */
  public static final class Event {
    public final String name;
    public final Object payload;

    Event(String name, Object payload) {
      this.name = name;
      this.payload = payload;
    }
  }

  /** Every event emitted since the last clear. */
  public static final List<Event> EVENTS = new ArrayList<>();

  @Implements(value = Arguments.class, isInAndroidSdk = false)
  public static class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
      // Gives a Java-only map where React Native's Arguments returns a native-backed
      // WritableNativeMap; createArray likewise gives a JavaOnlyArray.
      return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  @Implements(value = HybridData.class, isInAndroidSdk = false)
  public static class ShadowHybridData {
    @Implementation
    protected static void __staticInitializer__() {
    }
  }

  @Implements(className = "com.facebook.jni.HybridData$Destructor", isInAndroidSdk = false)
  public static class ShadowHybridDataDestructor {
    @Implementation
    protected static void deleteNative(long pointer) {
    }
  }

  @Implements(value = NativeArray.class, isInAndroidSdk = false)
  public static class ShadowNativeArray {
    @Implementation
    protected static void __staticInitializer__() {
    }
  }

  @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    final List<Object> items = new ArrayList<>();
    final List<ReadableType> types = new ArrayList<>();

    @Implementation
    protected Object[] importArray() {
      return items.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return types.toArray();
    }

    void add(Object item, ReadableType type) {
      items.add(item);
      types.add(type);
    }
  }

  @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected void pushNull() {
      add(null, ReadableType.Null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
      add(value, ReadableType.Boolean);
    }

    @Implementation
    protected void pushDouble(double value) {
      add(value, ReadableType.Number);
    }

    @Implementation
    protected void pushInt(int value) {
      add((double) value, ReadableType.Number);
    }

    @Implementation
    protected void pushLong(long value) {
      add((double) value, ReadableType.Number);
    }

    @Implementation
    protected void pushString(String value) {
      add(value, value == null ? ReadableType.Null : ReadableType.String);
    }

    @Implementation
    protected void pushArray(ReadableArray array) {
      add(array, ReadableType.Array);
    }

    @Implementation
    protected void pushMap(ReadableMap map) {
      add(map, ReadableType.Map);
    }
  }

  /** React Native's JNI libraries are built for Android only: none is loaded here. */
  @Implements(value = OpenSourceMergedSoMapping.class, isInAndroidSdk = false)
  public static class ShadowOpenSourceMergedSoMapping {
    @Implementation
    protected void invokeJniOnload(String libraryName) {
    }
  }

  /** The JS engine, Hermes, is a native library: the JS runtime does not start here. */
  @Implements(value = HermesInstance.class, isInAndroidSdk = false)
  public static class ShadowHermesInstance {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static HybridData initHybrid(boolean allocInOldGenBeforeTTI) {
      // Returns an empty HybridData that holds no native Hermes runtime, unlike the real
      // initHybrid, which creates one over JNI.
      return new HybridData();
    }
  }

  @Implements(value = CxxCallbackImpl.class, isInAndroidSdk = false)
  public static class ShadowCxxCallbackImpl {
    @Implementation
    protected void invoke(Object... args) {
      // Records the call in EVENTS instead of passing the arguments to native code as React Native
      // does; it takes the first argument as the event name and the second, if any, as payload.
      EVENTS.add(new Event((String) args[0], args.length > 1 ? args[1] : null));
    }
  }
}
