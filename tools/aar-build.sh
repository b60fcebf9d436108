#!/bin/sh
# Build step, run by pom.xml from the project folder with the framework-res.apk path as $1.
# kotlinc and javac cannot read an .aar: each AAR's classes.jar is merged into target/classes.
# aapt builds the resource table from the app's res and the AARs' res, and writes R classes for
# the AARs' packages (the app's own R.java is given and stays), which javac then compiles.
set -e
T=target
A=$T/aar
res=""
pkgs=""
for f in $A/*.aar; do
    d=${f%.aar}
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    if [ -d "$d/res" ]; then
        # This aapt reads <item type="id"/> where newer AARs write <id/>, and its framework lacks
        # android:lStar (API 31), so those uses are dropped.
        find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
            -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf $T/gen
mkdir -p $T/gen
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -I "$1" \
    -F $T/resources.ap_ -J $T/gen
# This aapt writes every R.java to one path, so each AAR package gets a copy of it.
for p in $(echo "$pkgs" | tr ':' ' ' | tr ' ' '\n' | sort -u); do
    mkdir -p $T/gen/$(echo "$p" | tr . /)
    sed "s/^package .*/package $p;/" $T/gen/R.java > $T/gen/$(echo "$p" | tr . /)/R.java
done
rm $T/gen/R.java
