#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs that it copied to target/aars onto the class path
# (target/classes), then makes the R classes of the app and of each library, and the resource apk that
# Robolectric loads, with Debian's aapt (packages aapt, android-framework-res).
set -euo pipefail
t=target; rm -rf $t/aar $t/gen; mkdir -p $t/aar $t/gen $t/classes
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# what this aapt can't read: <id name=".."/>, format= on android: attrs, @id/ before its definition
find $t/aar -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
  -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' \
  -e 's/([">])@id\//\1@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.ralneVan \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
