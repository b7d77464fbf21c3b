#!/bin/sh
# Unpacks the support library AARs onto the class paths, makes R and the
# resource apk with Debian's aapt, and points Robolectric at them.
# Usage: android.sh <project dir> <build dir>
set -e
base=$1
out=$2
aar=$out/aar
res=""
pkgs=""
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
cd "$aar"
for a in *.aar; do
  d=${a%.aar}
  rm -rf "$d"
  mkdir "$d"
  (cd "$d" && unzip -qo "../$a")
  case $d in
    androidx.test*) dest=$out/test-classes ;;
    *) dest=$out/classes ;;
  esac
  if [ -f "$d/classes.jar" ]; then
    (cd "$dest" && unzip -qo "$aar/$d/classes.jar")
  fi
  if [ -d "$d/res" ]; then
    res="$res -S $aar/$d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
assets=""
if [ -d "$base/src/main/assets" ]; then
  assets="-A $base/src/main/assets"
fi
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixdelin.laguddydoresfullalbum
PROPS
