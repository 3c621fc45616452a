#!/usr/bin/env bash
# Called by Maven at generate-sources: puts each AAR's classes on the class path (test-only AARs
# on the test class path), makes R for the app and its libraries, the resource package and
# BuildConfig with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
target=$1 framework=$2 flavor=$3
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen/com/selleria/worktracker"
res=() pkgs=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar) dir=$target/aar/exploded/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [ -e "$target/aar/main/$name.aar" ] || classes=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt 10 reads ids in values files only as items
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
cat > "$gen/com/selleria/worktracker/BuildConfig.java" <<JAVA
package com.selleria.worktracker;

public final class BuildConfig {
    public static final String FLAVOR = "$flavor";
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selleria.worktracker
PROPS
