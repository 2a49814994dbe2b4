#!/bin/sh
# Runs Debian's aapt over the library's resources and those of every AAR: R.java files and the resource apk
# (with the library's assets, res/../assets, where that folder exists).
set -eu
manifest=$1; res=$2; aars=$3; gen=$4; apk=$5
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
work=$(dirname "$apk")/aar-res
rm -rf "$gen" "$work"; mkdir -p "$gen" "$work"
set -- -S "$res"; pkgs=""
for a in "$aars"/*.aar; do
  d=$work/$(basename "$a" .aar)
  unzip -q -o "$a" AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  set -- "$@" -S "$d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs${pkgs:+:}$p"
done
assets=$(dirname "$res")/assets
[ -d "$assets" ] && set -- "$@" -A "$assets"
exec aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" -J "$gen" -F "$apk" ${pkgs:+--extra-packages "$pkgs"} "$@"
