#!/usr/bin/env bash
# Compiles the app's res/ together with the res/ of every AAR dependency with aapt v1
# (Debian package 'aapt') and writes:
#   target/generated-sources/aapt/**/R.java   R classes for every library package (--extra-packages)
#   target/aapt/resources.ap_                  binary resource table + compiled res, loaded by Robolectric
#   target/aapt/AndroidManifest-test.xml       app manifest + androidx.activity.ComponentActivity (for compose ui-test)
# R.java files already committed under src/main/java (fixed ids) are not regenerated.
set -euo pipefail
base=$1; build=$2; framework=$3
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }
gen=$build/generated-sources/aapt
out=$build/aapt
rm -rf "$gen" "$out"; mkdir -p "$gen" "$out"
manifest=$base/src/main/AndroidManifest.xml
res_args=()
# symbols of the (API 29) framework-res.apk, to drop library resource files that need newer framework symbols
fw_syms=$out/framework-symbols.txt
aapt dump resources "$framework" 2>/dev/null | sed -n 's/^ *spec resource 0x01[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$fw_syms"
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
pkgs=()
for d in "$build"/aar/exploded/*/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know some aapt2-era syntax used by newer AARs: rewrite a copy
    r=$out/res/$(basename "$d")
    mkdir -p "$r"; cp -r "$d/res/." "$r/"
    find "$r" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g'
    # android:lStar (API 31) is not in the API 29 framework-res.apk that aapt links against
    find "$r" -name '*.xml' -print0 | xargs -0 -r sed -i -E -e 's#[[:space:]]android:lStar="[^"]*"##g'
    # files in -v30+ folders that reference framework resources newer than API 29 are dropped
    for x in $(find "$r" -path '*-v3[0-9]*/*.xml' 2>/dev/null); do
      missing=$(grep -oE '[@?]android:(attr/)?[a-z]+/[A-Za-z0-9_.]+' "$x" | sed -E 's#^[@?]android:(attr/)?##' | sort -u | comm -23 - "$fw_syms" | head -1 || true)
      if [ -n "$missing" ]; then rm -f "$x"; fi
    done
    res_args+=(-S "$r")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  -J "$gen" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
# keep the committed R.java files (fixed ids): drop generated ones for the same packages
(cd "$base/src/main/java" && find ./app -name R.java) | while read -r r; do rm -f "$gen/$r"; done
# for Robolectric: the app manifest plus the activity that compose ui-test launches, packaged into a
# second resource apk (Robolectric reads the binary manifest inside android_resource_apk)
mkdir -p "$out/test"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$manifest" > "$out/test/AndroidManifest.xml"
aapt package -f --auto-add-overlay \
  -M "$out/test/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" -I "$framework" -F "$out/resources-test.ap_"
echo "aapt: $(find "$gen" -name R.java | wc -l) R.java files, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages"
