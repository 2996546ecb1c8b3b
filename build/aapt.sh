#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt for Robolectric's binary resource mode, and fails when
# aapt numbers any resource otherwise than the committed R.java does.
# It also unpacks the classes of the androidx.test:monitor AAR that Robolectric needs.
# Usage: build/aapt.sh FRAMEWORK_RES_APK TARGET_DIR
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
fw=$1; out=$2/aapt
rm -rf "$out"; mkdir -p "$out/gen" "$out/config/com/android/tools"
aapt package -f -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" -I "$fw" \
    -F "$out/resources.ap_" -m -J "$out/gen"
pairs() { perl -0pe 's#/\*.*?\*/##gs; s/\s+/ /g' "$1" | grep -oE 'int(\[\])? +[A-Za-z0-9_]+ *= *[^;]+;' | sed -E 's/int(\[\])? +//; s/ //g' | sort; }
if ! diff <(pairs "$top/src/main/java/com/dalnono/android/R.java") <(pairs "$out/gen/com/dalnono/android/R.java"); then
    echo "aapt numbers resources otherwise than src/main/java/com/dalnono/android/R.java" >&2
    exit 1
fi
cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.dalnono.android
PROPS
(cd "$2/aar" && jar xf monitor.aar classes.jar)
