#!/usr/bin/env bash
# Resource step, run by Maven (exec-maven-plugin) after the AARs are copied into target/aars:
# - unpacks each AAR into target/aars/<name>/;
# - puts each AAR's classes.jar (and libs/*.jar) into target/classes, so that they are on the class paths;
# - compiles src/main/AndroidManifest.xml and src/main/res with the AARs' res/ through Debian's aapt into the
#   R classes (target/generated-sources/r) and a resource package that Robolectric loads;
# - writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
target=$1
base=$2
aars=$target/aars
classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r"
stamp=$target/aars/.classes-stamp
if [ ! -f "$stamp" ]; then
  for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  done
  for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  touch "$stamp"
fi
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    { [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; } && [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.priravik.driver5
PROPS
