#!/usr/bin/env bash
# Does what the Android build would do before Kotlin compiles, with Debian's aapt:
# unpacks the AARs (their classes go to target/classes, their res/ to aapt), compiles
# the resources into R and target/resources.ap_, generates the view binding sources (compiled
# with the app's, as they name its views),
# builds the api-keys stand-in library, and writes Robolectric's test_config.properties.
# Usage: prepare.sh <target dir> <compile classpath>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
classpath=$2
stamp=$target/prepare.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/build-tools" \
    "$base/stubs/native" "$target/aars" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
rm -rf "$target/aar" "$target/app-res" "$target/generated-sources/aapt" "$target/generated-sources/viewbinding"
mkdir -p "$target/aar" "$target/classes" "$target/native" "$target/generated-sources/aapt" \
  "$target/test-classes/com/android/tools"

# AARs: classes and bundled jars onto the classpath, resources rewritten where aapt 10 rejects them.
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x META-INF/MANIFEST.MF
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# The app's resources; aapt 10 knows no navigation type, so the graph is staged as xml.
cp -r "$base/src/main/res" "$target/app-res"
if [ -d "$target/app-res/navigation" ]; then
  mkdir -p "$target/app-res/xml"
  mv "$target/app-res/navigation"/* "$target/app-res/xml/"
  rmdir "$target/app-res/navigation"
fi
find "$target/app-res" -name '*.xml' -exec sed -i 's#@navigation/#@xml/#g' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$target/app-res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

java "$base/build-tools/ViewBinding.java" "$target/app-res/layout" "$target/generated-sources/viewbinding"
find "$target/generated-sources/aapt" -name '*.java' > "$target/aapt-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" -cp "$target/classes:$classpath" @"$target/aapt-sources.txt"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libapi-keys.so" "$base/stubs/native/api-keys.c"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.RALMEZA
EOF
touch "$stamp"
