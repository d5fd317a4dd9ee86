#!/usr/bin/env bash
# The Android part of the Maven build (there is no Gradle or Android SDK here):
#  - unpacks the classes of the AARs that Maven copied to target/aars (main: into target/classes,
#    test-only ones such as androidx.test:monitor: into target/test-classes);
#  - makes the bundled database asset "books" from src/main/sql/books.sql;
#  - runs Debian's aapt against the framework of android-framework-res to make R (the app's and
#    each AAR's, with the same ids) and the resource package target/resources.ap_;
#  - tells Robolectric where the package and the manifest are.
# Usage: android-resources.sh <target dir>
set -euo pipefail

target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
apk=$target/resources.ap_
gen=$target/generated-sources/r

# Nothing to do when the package is newer than everything it is made from.
if [ -f "$apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/sql" \
        "$base/src/main/AndroidManifest.xml" "$0" "$target/aars" -newer "$apk" -print -quit)" ]; then
    exit 0
fi

unpack_classes() { # aar, destination
    local dir=$target/aars/x/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

# Resource folders, the dependents before their dependencies, and the packages whose R they need.
first=(material constraintlayout appcompat appcompat-resources)
res=(-S "$base/src/main/res")
packages=()
add_aar() {
    local dir=$target/aars/x/$(basename "$1" .aar)
    unpack_classes "$1" "$target/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for name in "${first[@]}"; do
    add_aar "$(ls "$target"/aars/main/"$name"-[0-9]*.aar)"
done
for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    [[ " ${first[*]} " == *" ${name%-*} "* ]] || add_aar "$aar"
done

# Assets: the committed files, and the database made from its SQL.
rm -rf "$target/assets" && mkdir -p "$target/assets" "$gen"
cp -r "$base/src/main/assets/." "$target/assets/"
sqlite3 "$target/assets/books" < "$base/src/main/sql/books.sql"

rm -f "$apk"
aapt package -f -m --auto-add-overlay \
    -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$target/assets" \
    -I "$framework" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.norlarix.cashbook
EOF
