#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that target/aar holds onto the
# class path (target/classes, test ones into target/test-classes), then links the app's and the
# AARs' resources with Debian's aapt into target/app.ap_ and the AARs' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes test-classes
res=()
packages=()
for aar in aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ "$scope" = test ]; then
        out=test-classes
    else
        out=classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done
# Debian's aapt 1 does not know three newer forms that the AARs' values files use.
find aar-unpacked -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/' \
    -e 's/<attr format="[a-z|]+" name="android:/<attr name="android:/' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java stays the app's R; res/values/public.xml keeps its ids.
rm generated-sources/r/email/clean/android/R.java
