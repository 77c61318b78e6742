#!/usr/bin/env bash
# Build step run by Maven before compile: unpacks the AARs that copy-dependencies put in
# $1/aar, puts their classes on the class path ($1/classes), and has Debian's aapt make R and
# the resource package ($1/resources.ap_) that Robolectric loads.
set -euo pipefail
out=$1; base=$(cd "$(dirname "$0")/.." && pwd)
res=(); pkgs=()
[ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x "META-INF/*" || [ $? -eq 11 ]
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" --min-sdk-version 14 --target-sdk-version 34 \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.android.apktouch
EOT
