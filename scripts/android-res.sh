#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes), compiles their resources and the app's with Debian's aapt2, and links them into
# target/res.ap_, generating R for the app and each AAR package under target/generated-sources/r.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/res-flat" "$T/generated-sources/r"
packages=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -f "$d/AndroidManifest.xml" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ ! -f "$T/res-flat/$n.zip" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
  fi
done
rm -f "$T/app-res.zip"
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
linked=()
for z in "$T"/res-flat/*.zip; do linked+=(-R "$z"); done
aapt2 link -o "$T/res.ap_" -I "$T/android-link.jar" \
  --manifest src/main/AndroidManifest.xml --java "$T/generated-sources/r" --auto-add-overlay \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" "${linked[@]}" "$T/app-res.zip"
