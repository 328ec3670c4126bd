#!/usr/bin/env bash
# Fetches the Android libraries and unpacks them into target/classes, makes R for the app and its
# libraries with Debian's aapt, compiles it, and writes the resource package and the
# test_config.properties that Robolectric loads.
set -euo pipefail
libs=target/android-libs classes=target/classes gen=target/generated-sources/r
mkdir -p $classes $gen target/aar target/test-classes/com/android/tools
# The Android libraries, flat and fetched without transitive resolution: their POMs don't resolve in
# Maven (jar and aar types mixed, hard version ranges).
libraries="
  androidx.activity:activity:1.9.3:aar
  androidx.activity:activity-compose:1.9.3:aar
  androidx.compose.runtime:runtime-android:1.7.5:aar
  androidx.compose.runtime:runtime-saveable-android:1.7.5:aar
  androidx.compose.ui:ui-android:1.7.5:aar
  androidx.compose.ui:ui-geometry-android:1.7.5:aar
  androidx.compose.ui:ui-graphics-android:1.7.5:aar
  androidx.compose.ui:ui-text-android:1.7.5:aar
  androidx.compose.ui:ui-unit-android:1.7.5:aar
  androidx.compose.ui:ui-util-android:1.7.5:aar
  androidx.compose.foundation:foundation-android:1.7.5:aar
  androidx.compose.foundation:foundation-layout-android:1.7.5:aar
  androidx.compose.animation:animation-android:1.7.5:aar
  androidx.compose.animation:animation-core-android:1.7.5:aar
  androidx.compose.material:material-ripple-android:1.7.5:aar
  androidx.compose.material3:material3-android:1.3.1:aar
  androidx.core:core:1.13.1:aar
  androidx.core:core-ktx:1.13.1:aar
  androidx.lifecycle:lifecycle-runtime-android:2.8.7:aar
  androidx.lifecycle:lifecycle-viewmodel-android:2.8.7:aar
  androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7:aar
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar
  androidx.lifecycle:lifecycle-common-jvm:2.8.7
  androidx.fragment:fragment:1.8.5:aar
  androidx.savedstate:savedstate:1.2.1:aar
  androidx.customview:customview-poolingcontainer:1.0.0:aar
  androidx.emoji2:emoji2:1.3.0:aar
  androidx.arch.core:core-runtime:2.2.0:aar
  androidx.arch.core:core-common:2.2.0
  androidx.collection:collection-jvm:1.4.4
  androidx.room:room-runtime-android:2.7.0:aar
  androidx.room:room-common-jvm:2.7.0
  androidx.sqlite:sqlite-android:2.5.0:aar
  androidx.sqlite:sqlite-framework-android:2.5.0:aar
  com.google.android.gms:play-services-location:21.3.0:aar
  com.google.android.gms:play-services-base:18.5.0:aar
  com.google.android.gms:play-services-basement:18.4.0:aar
  com.google.android.gms:play-services-tasks:18.2.0:aar
  androidx.test:monitor:1.8.0:aar"
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId>'
  echo '<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<configuration><outputDirectory>android-libs</outputDirectory><artifactItems>'
  for library in $libraries; do
    IFS=: read -r g a v t <<<"$library"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type></artifactItem>"
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > target/android-libs.pom
mvn -B -q -f target/android-libs.pom dependency:copy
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
