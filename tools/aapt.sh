#!/bin/bash
# Unpacks the AAR dependencies onto the class path and makes R and the resource package with aapt.
# Usage: tools/aapt.sh <build directory>
set -e
T=$1
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar)
  if [ ! -d $d ]; then mkdir -p $d; unzip -qo $a -d $d; fi
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages ${PKGS#:}
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.torneren.V3\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml > $T/test-classes/com/android/tools/test_config.properties
