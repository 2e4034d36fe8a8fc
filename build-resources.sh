#!/usr/bin/env bash
# Run by the pom with every aar's path: unpacks each aar's classes into target/classes, then
# compiles the app's and the aars' resources with Debian's aapt into target/resources.apk and
# writes the libraries' R classes (the app's own R is the checked-in R.java).
set -euo pipefail
out=target/aar
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out" target/classes target/generated-sources/aapt target/tmp
res=() packages=()
for aar in "$@"; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 takes ids in values only as <item type="id">.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/aapt -F target/resources.apk
rm -f target/generated-sources/aapt/online/milerel/pokemulti/R.java
