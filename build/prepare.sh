#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class paths,
# copies the assets (with OpenLayers from the npm package `ol`) and compiles the
# resources with Debian's aapt into R.java and an .ap_ for Robolectric.
# Usage: prepare.sh <build dir>
set -euo pipefail
cd "$(dirname "$0")/.."
B=$1
OL_VERSION=7.5.2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/r" "$B/assets"

res_args=(-S src/main/res)
packages=()
jar_into() {  # <jar> <dir>: unzip 11 means the jar holds nothing but META-INF
  unzip -qq -o "$1" -d "$2" -x 'META-INF/*' >/dev/null || [ $? -eq 11 ]
}
i=0
for cp in main test; do
  out="$B/classes"; [ "$cp" = test ] && out="$B/test-classes"
  for aar in $(tr ':' ' ' < "$B/aars/$cp.cp"); do
    i=$((i + 1)); dir="$B/aars/$i"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then jar_into "$dir/classes.jar" "$out"; fi
    for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then jar_into "$jar" "$out"; fi; done
    if [ "$cp" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# Assets: the app's own, plus OpenLayers' full build from its npm package.
rm -rf "$B/assets"; mkdir -p "$B/assets"
cp -r src/main/assets/. "$B/assets/" 2>/dev/null || true
if [ ! -f "$B/npm/package/dist/ol.js" ]; then
  mkdir -p "$B/npm"
  (cd "$B/npm" && npm pack --silent "ol@$OL_VERSION" >/dev/null && tar -xzf "ol-$OL_VERSION.tgz" package/dist/ol.js package/ol.css)
fi
cp "$B/npm/package/dist/ol.js" "$B/npm/package/ol.css" "$B/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A "$B/assets" -I "$FRAMEWORK" -J "$B/generated-sources/r" --extra-packages "$extra" \
  -F "$B/resources.ap_"
