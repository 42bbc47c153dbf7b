#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aars: unpacks each AAR, puts its classes
# into target/classes, packs the app's and the AARs' resources with Debian's aapt into target/resources.ap_
# (the package that Robolectric loads) and compiles the libraries' R classes. The app's own R is R.java.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
mkdir -p target/classes target/r
res=() packages=()
for aar in target/aars/*.aar; do
  dir="$root/${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "$dir/classes.jar")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$package" = androidx.appcompat ] || packages+=("$package")
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) reads <item type="id" .../> only
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)
