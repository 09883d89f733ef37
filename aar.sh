#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aar: their classes go to target/classes,
# their assets to target/assets, and Debian's aapt packages their res with src/main/res into the
# R sources (target/generated-sources/r) and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/assets $T/classes $T/generated-sources/r
res=() packages=""
for aar in $T/aar/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.apk --extra-packages "${packages#:}"
