#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path and links the
# resources with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/assets $T/lstar/res/values $T/aar/x
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  dir=$T/aar/x/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  case $aar in $T/aar/test/*) out=$T/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/> shorthand
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# androidx.core refers to android:attr/lStar (API 31), which Debian's framework-res (API 29) lacks.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest package="android"/>
XML
cat > $T/lstar/res/values/lstar.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
# Reading lstar.apk beside framework-res makes aapt warn of the one entry's index; the log keeps it.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $FRAMEWORK -I $T/lstar/lstar.apk -J $T/generated-sources/aapt \
  --custom-package com.dornelio.carebuddy.res --extra-packages "$packages" -F $T/resources.ap_ 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
cp -r src/main/assets/. $CAP/assets/. $T/assets/
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.dornelio.carebuddy
PROPS
