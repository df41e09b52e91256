#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to <target>/aar: its classes go to <target>/classes (Maven
# puts no AAR on a class path), its res/ joins the app's resources. Then Debian's aapt builds
# R.java (the app's and each library's) into <gen> and the resource package <target>/app.ap_
# that Robolectric loads; it is left as it is while no resource has changed since.
set -euo pipefail
target=$1 gen=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$gen"
res=() packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
if [ -f "$target/app.ap_" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/assets" \
        "$root/src/main/AndroidManifest.xml" -newer "$target/app.ap_")" ]; then
    exit 0
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$target/app.ap_"
