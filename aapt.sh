#!/usr/bin/env bash
# Unpacks the support library AARs (classes into the build's classes, resources beside them)
# and has Debian's aapt make R for the app and for each AAR that has resources.
# $1: the build directory (target by default).
set -euo pipefail
out=${1:-target}
aar=$out/aar
mkdir -p "$out/classes" "$out/generated-sources/r"
res=() pkgs=()
for f in "$aar"/*.aar; do
  d="${f%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out/classes"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$extra"
