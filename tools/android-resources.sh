#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: puts each AAR's
# classes into target/classes and links the app's and the libraries' resources with Debian's
# aapt 1 into target/resources.ap_ (Robolectric loads it), writing the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/aar-ids" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/aar-ids/values" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$t/classes" && jar xf "$jar")
    done
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither aapt2's <id/> tag nor a format on a framework attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# Ids the libraries refer to before they define them.
{
    echo '<resources>'
    cat "$t"/aar/*/res/*/*.xml | grep -o '@+\?id/[A-Za-z0-9_]*' | sed 's/.*\///' | sort -u |
        sed 's/.*/<item type="id" name="&"\/>/'
    echo '</resources>'
} > "$t/aar-ids/values/ids.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -S "$t/aar-ids" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The app's R is the hand-kept src/main/java/net/ixnotix/gamenotes/R.java.
rm "$t/generated-sources/r/net/ixnotix/gamenotes/R.java"
