#!/usr/bin/env bash
# Puts the Android libraries on Maven's class paths and links the resources for Robolectric.
# Run by maven-antrun at generate-sources with the build directory as its argument; the AARs are
# already copied to <target>/aar by maven-dependency-plugin.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -qo "$aar" -d "$dir"
  # Test libraries go to the test class path only.
  case $name in
    androidx.test.*|*ui-test*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt links against API 29: drop newer qualifiers and attributes, and write ids in
    # the form aapt v1 reads.
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<attr name="android:lStar"[^>]*/>##g' -e 's#android:lStar="[^"]*"##g' \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
# The app's own R.java is checked in; aapt's copy would clash with it.
rm -f "$gen/gartario/audio/play/R.java"

# Robolectric finds the linked resources and the manifest through this file.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=gartario.audio.play
PROPS
