#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR (Debian's aapt writes R for the app and
# for each library package) and puts each AAR's classes.jar on the class path: the main AARs' classes
# join target/classes, the test AARs' classes join target/test-classes.
# Usage: scripts/aapt.sh <target directory>
set -e
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
args=() packages=()
for file in "$target"/aars/main/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    unzip -qqo "$aar/classes.jar" -d "$target/classes"
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
for file in "$target"/aars/test/*.aar; do
    unzip -qo "$file" classes.jar -d "${file%.aar}"
    unzip -qqo "${file%.aar}/classes.jar" -d "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/dmbrasil.ap_"
# Robolectric reads the linked resources from this file on the test class path.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/dmbrasil.ap_
android_custom_package=selvalor.org.br.dmbrasil
PROPS
