#!/bin/bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar
# (the app's) and target/aar-test (the tests'): unpacks their classes, builds
# R.java and resources.ap_ with aapt, and writes the config Robolectric reads.
# MANIFEST and RES may point elsewhere; they default to the app's own.
set -e
shopt -s nullglob
cd "$(dirname "$0")"
MANIFEST=$(realpath "${MANIFEST:-src/main/AndroidManifest.xml}")
RES=${RES:-src/main/res}
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=
unpack() { # $1 = an AAR, $2 = where its classes go
  rm -rf "${1%.aar}" && unzip -q "$1" -d "${1%.aar}"
  for j in "${1%.aar}"/classes.jar "${1%.aar}"/libs/*.jar; do
    unzip -qo "$j" '*.class' -d "$2"
  done
}
for aar in $T/aar-test/*.aar; do unpack "$aar" $T/test-classes; done
for aar in $T/aar/*.aar; do
  unpack "$aar" $T/classes
  d=${aar%.aar}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${pkgs:+--extra-packages "${pkgs#:}"} -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$MANIFEST
android_resource_apk=$(realpath $T/resources.ap_)
android_custom_package=com.syviza.winefree
EOT
