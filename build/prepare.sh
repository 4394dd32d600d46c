#!/usr/bin/env bash
# Readies what Maven can't do itself: Debian's aapt, the AARs (unpacked, their classes joined into
# one jar), R.java and the linked resources for the app and each library package, the test config
# that hands them to Robolectric, and the cipher-jni stand-in built with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${ANDROID_OUT:-target/android}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
    apt-get install -y -q aapt android-framework-res >/dev/null || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
fi
mkdir -p "$T"
if [ ! -f "$T/aars.done" ] || [ build/aars/pom.xml -nt "$T/aars.done" ]; then
    rm -rf "$T/aar" "$T/classes" "$T/test-classes"
    mvn -B -q -f build/aars/pom.xml dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$PWD/$T/aar"
    for f in "$T"/aar/*.aar; do
        d="${f%.aar}"; unzip -qo "$f" -d "$d"
        case "$d" in *monitor-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
        mkdir -p "$out"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*' >/dev/null; done
    done
    (cd "$T/classes" && jar cf ../aar-classes.jar .)
    (cd "$T/test-classes" && jar cf ../aar-test-classes.jar .)
    touch "$T/aars.done"
fi
# R for the app and every library package, and the linked resources Robolectric reads.
res=(); pkgs=(); assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for d in "$T"/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
pkgs+=(org.litepal)   # LitePal's R (org.litepal.R.string.app_name), its AAR not being served
rm -rf "$T/r" && mkdir -p "$T/r" "$T/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r" -F "$T/resources.apk"
A=$(cd "$T" && pwd)
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$A/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.textfun.text.free.call
PROPS
# The cipher-jni stand-in (stubs/jni), for CipherUtils' System.loadLibrary.
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/jni/cipher-jni.c -o "$T/native/libcipher-jni.so"
