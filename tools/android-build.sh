#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, generate-sources), after maven-dependency-plugin has copied the
# AndroidX AARs to target/aar/main and target/aar/test. It
#  1. unzips each AAR's classes.jar into target/classes (test-only AARs into target/test-classes),
#  2. links the app's resources with the AARs' in one call of Debian's aapt, pinning the ids of
#     res/values/public.xml, and compiles the AAR packages' R classes into target/classes,
#  3. fails when an id in the hand-written src/main/java/com/talravio/R.java differs from aapt's,
#  4. points Robolectric at the manifest and the packaged resources (test_config.properties).
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar-res" "$t/r-gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/r-gen"

res=()
packages=()
for aar in "$t"/aar/main/*.aar; do
  dir=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in "$t"/aar/test/*.aar; do
  [ -e "$t/aar/main/$(basename "$aar")" ] && continue
  dir=$t/aar-res/test-$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/test-classes"
done

# aapt 1 refuses aapt2's <id name="x"/>, and android:lStar (API 31) is missing from the API 29
# framework it links against: a local attr named android_lStar keeps R's field names.
find "$t/aar-res" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$t/app.ap_" -m -J "$t/r-gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# aapt's com/talravio/R.java must agree with the hand-written one wherever both name a resource.
ids() { awk '/class [A-Za-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
  /int [A-Za-z0-9_]+ *= *0x/ { sub(/.*int /, ""); gsub(/[ ;]/, ""); print c "." $0 }' "$1" | sort -t= -k1,1; }
mv "$t/r-gen/com/talravio/R.java" "$t/aapt-R.java"
mismatch=$(join -t= <(ids src/main/java/com/talravio/R.java) <(ids "$t/aapt-R.java") | awk -F= '$2 != $3')
if [ -n "$mismatch" ]; then
  echo "R.java ids differ from aapt's (name=R.java=aapt):" >&2; echo "$mismatch" >&2; exit 1
fi
javac -nowarn -d "$t/classes" $(find "$t/r-gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$t/assets
android_custom_package=com.talravio
PROPS
mkdir -p "$t/assets"
