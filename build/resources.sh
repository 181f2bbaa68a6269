#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/, puts their classes on the class path and links the
# app's and the libraries' resources with Debian's aapt: R classes for the app and each library
# package, and target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
T=target
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars -newer $T/resources.ap_ | head -1)" ]; then
    exit 0
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
res=()
pkgs=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    out=$T/classes
    case "$aar" in $T/test-aars/*) out=$T/test-classes ;; esac
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ "$out" = $T/classes ]; then
        # aapt 1 rejects the short form <id name="x"/>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cylerix.fconversation
android_merged_assets=$PWD/src/main/assets
PROPS
