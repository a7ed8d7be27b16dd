#!/bin/sh
# Build glue: puts each unpacked AAR's classes.jar on the class path (target/classes), makes R and
# resources.ap_ with Debian's aapt from src/main/res, the AARs' res and the assets, and writes the
# test_config.properties through which Robolectric finds them.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
RES="-S $B/src/main/res"; PKGS=""
for f in "$T"/aar/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets"/. "$T/assets"/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$p"
  fi
done
for a in "$B/src/main/assets" "$B/stubs/assets"; do [ -d "$a" ] && cp -rL "$a"/. "$T/assets"/; done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  $RES --extra-packages "$PKGS" -A "$T/assets" -I "$FW" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.obnenor.bkrestore
P
