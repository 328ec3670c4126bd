#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/android-libs into target/classes, makes
# R for the app and its libraries with Debian's aapt, compiles it, and writes the resource package
# and test_config.properties that Robolectric loads.
set -euo pipefail
libs=target/android-libs classes=target/classes gen=target/generated-sources/r
mkdir -p $classes $gen target/aar target/test-classes/com/android/tools
res=() packages=()
for aar in $libs/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $classes
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $classes; done
  if [ -d "$dir/res" ]; then
    # Forms that this aapt rejects: <id name=.../> and the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for jar in $libs/*.jar; do unzip -qo "$jar" -d $classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# ContextCompat reads android:lStar, dropped above: the library's own lStar stands in for it.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $gen/androidx/core/R.java
javac -nowarn -d $classes $(find $gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
