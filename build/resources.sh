#!/usr/bin/env bash
# Unpacks the AARs Maven fetched (target/aars): their classes.jar onto the class path, their res/
# into aapt. aapt makes R for the app and each AAR package, and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/resources.stamp
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars -newer $stamp -print -quit)" ]; then
  exit 0
fi
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools
res="-S src/main/res"
pkgs=""
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  dest=$T/classes
  case $n in androidx.test.monitor-*) dest=$T/test-classes ;; esac
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf $T/r.new.$$ && mkdir -p $T/r.new.$$
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml $res -A src/main/assets -I $FRAMEWORK \
  --extra-packages "${pkgs#:}" -J $T/r.new.$$ -F $T/resources.ap_
mkdir -p $T/generated-sources
rm -rf $T/generated-sources/r && mv -T $T/r.new.$$ $T/generated-sources/r
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalraro.infofleet
PROPS
touch $stamp
