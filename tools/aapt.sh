#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder, after the AARs are copied to target/aar.
# Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), and
# makes R for the app and each library, and the resource apk, with Debian's aapt 1.
set -euo pipefail
out=target
rm -rf "$out/aar/unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar/unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes"

unpack() { # $1: an AAR, $2: where its classes go
  local dir="$out/aar/unpacked/$(basename "$1" .aar)" jar
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" && rm -f "$2/META-INF/MANIFEST.MF"
  done
  return 0
}

res=() packages=()
for aar in "$out"/aar/main/*.aar; do
  unpack "$aar" "$out/classes"
  dir="$out/aar/unpacked/$(basename "$aar" .aar)"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  fi
done
for aar in "$out"/aar/test/*.aar; do
  [ -e "$out/aar/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

# aapt 1 rejects some aapt2-only syntax in the libraries' resources.
find "$out/aar/unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$out/aar/unpacked" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$out/generated-sources/r" --custom-package com.evrelin.mastrake \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/mastrake.apk"
