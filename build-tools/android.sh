#!/usr/bin/env bash
# Build helper, run by Maven in generate-sources: Cordova's framework source from npm, the AARs'
# classes and resources, R classes and the resource apk from Debian's aapt, the native stand-in.
set -euo pipefail
cordova_version=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

# Cordova: the npm package's framework sources
if [ ! -d "$target/cordova/package/framework/src" ]; then
    mkdir -p "$target/cordova"
    (cd "$target/cordova" && npm pack "cordova-android@$cordova_version" >/dev/null &&
        tar xzf "cordova-android-$cordova_version.tgz" package/framework/src)
fi

# AARs: classes.jar into the class folders, res/ into the aapt run
mkdir -p "$target/classes" "$target/test-classes" "$target/aar"
res_args=()
packages=()
unpack() { # aar-file classes-dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        if [ -d "$dir/res" ]; then # Debian's aapt doesn't read AAPT2's <id name=.../>
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g'
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
IFS=: read -r -a main_aars <<< "$(cat "$target/aar-main.txt")"
IFS=: read -r -a test_aars <<< "$(cat "$target/aar-test.txt")"
for aar in "${main_aars[@]}"; do [ -n "$aar" ] && unpack "$aar" "$target/classes"; done
for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] && [[ " ${main_aars[*]} " != *" $aar "* ]] && unpack "$aar" "$target/test-classes"
done

# aapt: R for the app, for com.draronex.appcore and for each AAR package; the resource apk
gen=$target/generated-sources/aapt
mkdir -p "$gen"
extra=com.draronex.appcore
for p in "${packages[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay --rename-manifest-package com.ralmezo.H6DPHONE \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" -J "$gen" -F "$target/resources.ap_" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra"

# Robolectric reads the resource apk from the test class path
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

# the native engine stand-in
if ls "$base"/stubs/native/*.c >/dev/null 2>&1; then
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    mkdir -p "$target/native"
    gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/libdraronex.so" "$base"/stubs/native/*.c
fi
