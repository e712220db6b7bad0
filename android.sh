#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does: unpacks the AARs that Maven copied to target/aar
# (their classes go to target/classes), compiles the app's, Capacitor's and the libraries' resources
# with Debian's aapt into target/haru.apk and the R classes, merges the assets, and tells Robolectric
# where they are (test_config.properties). Argument: Capacitor's src/main folder.
set -euo pipefail
shopt -s nullglob
cap=$1 t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t"/aar/*/ "$t/assets" "$t/generated-sources/r" "$t/lstar"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/lstar/res/values" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S stubs/res -S "$cap/res") pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
  [ -d "$d/res" ] || continue
  # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.viewpager's R stands in src/main/java.
  [ "$pkg" = androidx.viewpager ] || pkgs+=:$pkg
done
# aapt warns of the lStar id below at each use.
aapt() { command aapt "$@" 2>&1 | { grep -v -e 0x01010647 -e 'count inconsistent' || true; }; }
# androidx.core uses android:lStar (API 31), which framework-res (API 29) lacks: a second framework
# apk declares it with its runtime id.
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/lstar/res/values/public.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I $fw -F "$t/lstar.apk"
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I $fw -I "$t/lstar.apk" -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/haru.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/haru.apk
android_custom_package=study.haru.korean
PROPS
