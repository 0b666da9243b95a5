#!/usr/bin/env bash
# Generates what the app's compile and its Robolectric tests need before the sources compile:
# Capacitor's Android library from the npm registry (Java source, res/, native-bridge.js), the
# resources of the app and of every AAR linked by aapt into R classes and an .ap_ file, the merged
# assets, and com/android/tools/test_config.properties that points Robolectric at them.
# Arguments: the project's root folder, this module's target folder, the Capacitor version.
set -euo pipefail
root=$1
target=$2
capacitor_version=$3
framework=/usr/share/android-framework-res/framework-res.apk
aars="$root/android-libs/target/aars"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

# Capacitor, taken from the registry once per version.
cap="$target/capacitor-$capacitor_version"
if [ ! -d "$cap/package" ]; then
    mkdir -p "$cap"
    (cd "$cap" && npm pack --silent "@capacitor/android@$capacitor_version" >/dev/null && tar xzf ./*.tgz)
fi
capacitor="$cap/package/capacitor/src/main"
rm -rf "$target/capacitor-src" && mkdir -p "$target/capacitor-src"
cp -r "$capacitor/java/." "$target/capacitor-src/"

# Library res copies, with the attributes newer than the framework aapt links against dropped.
res="$target/lib-res"
rm -rf "$res" && mkdir -p "$res"
sources=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
# Attributes of Android releases newer than the framework-res.apk that aapt links against.
newer_attrs="lStar"
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    cp -r "$dir/res" "$res/$name"
    { grep -rlE "android:($newer_attrs)\"" "$res/$name" || true; } \
        | xargs -r sed -i -E "/android:($newer_attrs)\"/d"
    # Folders for releases past the framework's (API 29) use attributes that it does not have.
    find "$res/$name" -maxdepth 1 -type d -regex '.*-v3[0-9]$' -exec rm -rf {} +
    # This aapt knows <item type="id"> but not <id>, nor a new format on a framework attribute.
    find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' {} +
    sources+=(-S "$res/$name")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done

# Assets: the app's own and Capacitor's native-bridge.js.
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$root/src/main/assets/." "$assets/"
cp "$capacitor/assets/native-bridge.js" "$assets/"

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${sources[@]}" \
    --auto-add-overlay --extra-packages "$packages" -I "$framework" -A "$assets" \
    -F "$target/app.ap_"

config="$target/test-config/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.aldiaus.myaldi.android
PROPS
