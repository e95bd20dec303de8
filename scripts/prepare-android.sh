#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, compiles the
# resources with aapt into R classes and a resource apk for Robolectric, and builds the native
# kernel stand-in (stubs/native/turbo.c) as libturbo.so.
set -euo pipefail
target=$1 java_home=$2
root=$(cd "$(dirname "$0")/.." && pwd)
bootsplash=$root/node_modules/react-native-bootsplash/android/src/main
gen=$target/generated-sources/android
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/native" "$gen"
rm -rf "$target/aar" && mkdir -p "$target/aar"

# The bootsplash package's res, less the aapt2-only public.xml and the folders above API 29.
rm -rf "$target/bootsplash-res" && cp -r "$bootsplash/res" "$target/bootsplash-res"
rm -rf "$target"/bootsplash-res/*-v3[0-9]* "$target/bootsplash-res/values/public.xml"
res_args=(-S "$root/src/main/res" -S "$target/bootsplash-res")
packages=com.zoontek.rnbootsplash
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case $name in monitor-*|espresso-*) classes=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ "$classes" = "$target/classes" ]; then
    # aapt 10 knows attributes up to API 29 and no aapt2-only <id> elements.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

# The bootsplash package is compiled from its old-architecture sources, which need no codegen.
mkdir -p "$gen/com/zoontek/rnbootsplash"
cat > "$gen/com/zoontek/rnbootsplash/BuildConfig.java" <<JAVA
package com.zoontek.rnbootsplash;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
JAVA

# Of the screens package only the fragment factory and its fragment are compiled: the rest needs
# codegen output. They read the package name from its BuildConfig.
mkdir -p "$gen/com/swmansion/rnscreens"
cat > "$gen/com/swmansion/rnscreens/BuildConfig.java" <<JAVA
package com.swmansion.rnscreens;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.swmansion.rnscreens";
}
JAVA

# aapt 10 doesn't know foregroundServiceType="systemExempted" (API 34): its copy of the manifest
# goes without it. Robolectric reads the manifest itself.
sed '/android:foregroundServiceType=/d' "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m -J "$gen" -M "$target/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$packages" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.valnevio.turbo
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libturbo.so" "$root/stubs/native/turbo.c"
