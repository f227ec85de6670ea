#!/bin/sh
# Puts the classes of the AndroidX AARs into target/classes, makes R and the resource package
# with aapt from src/main/res and the AARs' res/, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/target"
rm -rf aar gen-r
mkdir -p aar classes gen-r test-classes/com/android/tools
res=""
packages="com.draledex:com.draledex.module_features_base"
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen-r -F resources.ap_ \
    --extra-packages "$packages"
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.studilib
EOF
