#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir, after
# maven-dependency-plugin wrote the paths of all AARs to <build dir>/aars.txt.
# Usage: aar.sh <app package> [build dir]
# Unpacks each AAR's classes into <build dir>/classes, runs Debian's aapt over the app's and the
# AARs' res/ folders (R classes + resources.ap_) and writes Robolectric's test_config.properties.
set -euo pipefail
PKG=$1; T=${2:-target}; FW=/usr/share/android-framework-res/framework-res.apk
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else a=$(realpath "$1"); (cd "$2" && jar xf "$a"); fi; }
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/public/values
S=(-S src/main/res)
# The committed R.java fixes the app's resource ids: a public.xml made from it makes aapt assign them.
RJ=src/main/java/${PKG//.//}/R.java
awk '/static final class/ { t=$5 } /public static int/ { n=$4; v=$6; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n);
  printf "  <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, v }' $RJ |
  { echo '<resources>'; cat; echo '</resources>'; } > $T/public/values/public.xml
S+=(-S $T/public)
X=()
for f in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$f" .aar); mkdir -p $d; unz "$f" $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f "$j" ]; then unz "$j" $T/classes; fi; done
  if [ -d $d/res ]; then
    S+=(-S $d/res)
    # aapt v1 lacks <id name=".."/> and framework attrs newer than API 29 (android:lStar, API 31): a same-named
    # local attr keeps the R.styleable field (ColorStateListItem_android_lStar) that androidx.core code reads
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's|<id \(name="[^"]*"\) */>|<item type="id" \1/>|' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
  fi
  if [ -s $d/R.txt ]; then X+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I $FW \
  --extra-packages "$(printf '%s\n' "${X[@]}" | sort -u | paste -sd:)" -J $T/generated-sources/r -F $T/resources.ap_
# the app commits its own R.java: keep it
rm -f $T/generated-sources/r/${PKG//.//}/R.java
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$(realpath $T)/resources.ap_" \
  "android_custom_package=$PKG" > $T/test-classes/com/android/tools/test_config.properties
