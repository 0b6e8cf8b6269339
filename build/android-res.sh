#!/usr/bin/env bash
# Makes what the Android build tools would: the R classes of the app, the SDK and every AAR (Debian's aapt,
# against Debian's framework-res.apk), the packed resources Robolectric loads, and the AARs' classes, unpacked into target/classes so that every
# compile and test finds them. The assets of src/main/assets are packed with the resources.
set -euo pipefail
target=$1
aars=$target/aar
res=(-S src/main/res)
packages=com.galvivo.ui:com.galvivo.service
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=":$package"
done
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -A src/main/assets -J "$target/generated-sources/r" -F "$target/resources.ap_"
for jar in "$aars"/*/classes.jar; do unzip -qo "$jar" -d "$target/classes"; done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath src/main)/assets
android_custom_package=com.daldavel.ootpbbgo24.android.google.global.normal
PROPS
