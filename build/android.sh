#!/usr/bin/env bash
# Android steps Maven has no plugin for, run in generate-sources (Debian's aapt,
# android-framework-res and unzip are installed first when missing):
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes (test AARs into
#     target/test-classes), so Maven has them on the compile, test and surefire class paths;
#  2. Debian's aapt links the manifest, src/main/res and every AAR's res/ into R.java files
#     (om.tikram.app and every AAR package with resources) and target/resources.ap_;
#  3. Robolectric's binary resource mode is pointed at them (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# Two libraries may ship META-INF/*.kotlin_module under one name: each keeps its own copy.
unpack_jar() { # jar dest tag
    local tmp="$T/aar-x/jar"
    rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -qo "$1" -d "$tmp"
    if [ -d "$tmp/META-INF" ]; then
        for m in "$tmp"/META-INF/*.kotlin_module; do
            [ -e "$m" ] && mv "$m" "$tmp/META-INF/$3-$(basename "$m")"
        done
    fi
    cp -r "$tmp"/. "$2"/
}

packages=()
res_dirs=()
for scope in main test; do
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    for aar in "$T"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        x="$T/aar-x/$name"
        mkdir -p "$x"
        unzip -qo "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unpack_jar "$x/classes.jar" "$dest" "$name"
        for lib in "$x"/libs/*.jar; do [ -e "$lib" ] && unpack_jar "$lib" "$dest" "$name-$(basename "$lib" .jar)"; done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
        if [ -s "$x/R.txt" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
        if [ -d "$x/res" ]; then
            # aapt v1 pitfalls: <id name=".."/> values, android:lStar (API 31), values-vNN > 29
            # naming android: attributes.
            find "$x/res" -maxdepth 1 -type d -name 'values-v*' | while read -r d; do
                v=${d##*-v}
                if [ "$v" -gt 29 ] 2>/dev/null && grep -rqs 'android:' "$d"; then rm -rf "$d"; fi
            done
            find "$x/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
                -e 's#android:lStar=#app:android_lStar=#g'
            res_dirs+=(-S "$x/res")
        fi
    done
done

# The manifest handed to aapt and Robolectric: the app's, plus ui-test's ComponentActivity for
# createComposeRule().
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^om\.tikram\.app$' | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M "$T/AndroidManifest.xml" \
    -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" \
    --custom-package om.tikram.app --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The checked-in androidx.navigation.common.R keeps its values.
rm -f "$T/generated-sources/r/androidx/navigation/common/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=om.tikram.app
PROPS
