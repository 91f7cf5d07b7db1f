#!/usr/bin/env bash
# Build step (generate-sources): the filtered source tree, the AAR classes on the class paths, and the
# resource package with the R classes of the AAR libraries, made by Debian's aapt.
set -euo pipefail
T=$1
EXCLUDED=${2:-build/excluded-sources.txt}
EXCLUDED_TESTS=${3:-/dev/null}
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk

# Sources: src/main/java less the files that don't compile yet (build/excluded-sources.txt); the tests.
rm -rf "$T/sources" && mkdir -p "$T/sources"
grep -v '^\s*\(#\|$\)' "$EXCLUDED" > "$T/excluded.txt" || true
tar -C src/main/java --exclude-from="$T/excluded.txt" -cf - . | tar -C "$T/sources" -xf -
rm -rf "$T/test-sources" && mkdir -p "$T/test-sources"
[ -d src/test/kotlin ] && tar -C src/test/kotlin --exclude-from="$EXCLUDED_TESTS" -cf - . | tar -C "$T/test-sources" -xf -

# AARs: classes.jar and libs/*.jar of the runtime ones into target/classes, of the test-only ones into
# target/test-classes; res/ patched where aapt v1 can't read it (aapt2 id shorthand, API 31 lStar).
X="$T/aar/x"
if [ ! -f "$X/.done" ] || [ pom.xml -nt "$X/.done" ]; then
    rm -rf "$X" && mkdir -p "$X" "$T/classes" "$T/test-classes"
    for aar in "$T"/aar/all/*.aar; do
        n=$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$X/$n"
        dest="$T/test-classes"
        [ -f "$T/aar/main/$n.aar" ] && dest="$T/classes"
        for jar in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        if [ -d "$X/$n/res" ]; then
            find "$X/$n/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android:textScaleX"/>#g' {} +
        fi
    done
    touch "$X/.done"
fi

# Resources: the app's res/ and each runtime AAR's res/ in one package; R classes for the libraries.
args=() pkgs=()
for d in "$T"/aar/main/*.aar; do
    n=$(basename "$d" .aar)
    [ -d "$X/$n/res" ] && args+=(-S "$X/$n/res")
    if [ -s "$X/$n/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$T/aapt"
# aapt v1 knows the attributes of API 29 (framework-res.apk): give it the manifest without newer ones.
sed -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:enableOnBackInvokedCallback="[^"]*"//' \
    src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
G="$T/generated-sources/aapt"
rm -rf "$G" && mkdir -p "$G"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${args[@]}" \
    -I "$FW" -J "$G" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.apk"
rm -f "$G/com/alsalin/android/R.java"
grep -rl 'ColorStateListItem_android_textScaleX' "$G" | xargs -r sed -i 's/ColorStateListItem_android_textScaleX/ColorStateListItem_android_lStar/g'
