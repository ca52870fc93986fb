#!/usr/bin/env bash
# Android build step that Maven can't do itself (run by exec-maven-plugin before compiling):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths and packs the app's manifest with their resources through Debian's aapt, which
# writes the R classes and target/resources.ap_ (read by Robolectric, see test_config.properties).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()

# $1: folder of .aar files, $2: where their classes go
unpack() {
  for aar in "$1"/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ "$2" = target/classes ]; then
      # aapt v1 takes ids as items only
      find "$dir/res" -name '*.xml' -path '*values*' -exec \
        sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}

unpack target/aars/main target/classes
for aar in target/aars/test/*.aar; do
  [ -f "target/aars/main/$(basename "$aar")" ] && rm "$aar"
done
unpack target/aars/test target/test-classes

mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
