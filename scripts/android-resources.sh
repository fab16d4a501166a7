#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar, puts their
# classes.jar on the class path (target/classes), and links the app's, Capacitor's and the AARs'
# resources with aapt into target/resources.apk, the APK that Robolectric reads, writing each
# library's R.java, and the test class path's test_config.properties that tells Robolectric where they are.
# src/main/java/com/priravan/app/R.java is the app's R, so aapt's copy goes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android

mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt links against API 29: folders for API 31 and above name attributes that it lacks.
        rm -rf "$dir"/res/*-v3[1-9]* "$dir"/res/*-v[4-9][0-9]*
        # aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
                -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
        fi
        res+=(-S "$dir/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

cp -r src/main/assets/. "$cap/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$out/assets" --extra-packages "$packages" \
    -J "$out/generated-sources/r" -F "$out/resources.apk"
rm "$out/generated-sources/r/com/priravan/app/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.priravan.app
PROPERTIES
