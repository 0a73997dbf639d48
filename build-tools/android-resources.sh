#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aars by maven-dependency-plugin), puts their
# classes on the class path (target/classes), links the app's and the libraries' resources with
# aapt into target/resources.ap_, writes R.java for the app and each library package, and tells
# Robolectric where the resource apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=(); pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # ly.count.android.sdk keeps the R class of the first commit (src/main/java/ly/count/android/sdk/R.java)
  [ -n "$pkg" ] && [ "$pkg" != "ly.count.android.sdk" ] && pkgs+=("$pkg")
done
# The Razorpay stand-in (stubs/com/razorpay) has no resources of its own; its R is generated as a library R would be.
pkgs+=(com.razorpay)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
GEN=${GEN_DIR:-$T/generated-sources/r}; APK=${APK:-$T/resources.ap_}
mkdir -p "$GEN"; rm -rf "${GEN:?}"/*
# The webjars unpacked by the pom (target/webjars): jQuery's jquery.min.js takes the place of
# res/raw/jquery_min.js (the first -S wins), MathJax joins src/main/assets in one assets folder.
W=$T/webjars/META-INF/resources/webjars
rm -rf $T/webjar-res $T/assets; mkdir -p $T/webjar-res/raw $T/assets
cp $W/jquery/3.5.1/jquery.min.js $T/webjar-res/raw/jquery_min.js
cp -r src/main/assets/. $T/assets/; cp -r $W/mathjax/2.7.9 $T/assets/mathjax
aapt package -f -m --auto-add-overlay \
  --custom-package com.galridex.learn.reader -J "$GEN" -M src/main/AndroidManifest.xml -S $T/webjar-res -S src/main/res "${res_args[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$APK"
# The first commit holds the app's Manifest class; aapt's copy would be a second one.
rm -f "$GEN"/com/galridex/learn/reader/Manifest.java
[ -n "${GEN_DIR:-}" ] && exit 0
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galridex.learn.reader
PROPS
