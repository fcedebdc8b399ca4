#!/usr/bin/env bash
# Unpacks the androidx AARs the build copied out (classes onto the class path, res to aapt), runs
# Debian's aapt over the app's and their resources, and writes Robolectric's test config.
# Usage: resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
aar=$out/aar
rm -rf "$aar" "$out/generated-sources/r" "$out/aapt"
mkdir -p "$aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aapt"

res=()
packages=()
for scope in main test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for file in "$out/aars-$scope"/*.aar; do
        [ -e "$file" ] || continue
        dir=$aar/$(basename "$file" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$file")
        [ -f "$dir/classes.jar" ] && (cd "$dest" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 10 knows no <id name="..."/> tag.
            find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    --extra-packages "$extra" --rename-manifest-package com.example.twyn \
    -J "$out/generated-sources/r" --output-text-symbols "$out/aapt" -F "$out/aapt/resources.ap_"
# The project's own R.java is hand-written and pinned by res/values/public.xml; aapt's copy stays aside.
mv "$out/generated-sources/r/com/bririren/twyn/R.java" "$out/aapt/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=com.bririren.twyn
CONFIG
