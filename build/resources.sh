#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the compile classpath, res/ for aapt) and compiles
# src/main/res with Debian's aapt into target/resources.ap_ and the R classes.
# Usage: build/resources.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
exploded=$target/aar-exploded; gen=$target/generated-sources/r
rm -rf "$exploded" "$gen"; mkdir -p "$exploded" "$gen" "$target/classes"
res_args=(); packages=(com.payu.otpassist com.payu.threedsui)
for aar in "$target"/aars/*.aar; do
  dir=$exploded/$(basename "$aar" .aar); mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ]; then
    # aapt v1 does not read <id name="x"/> in values
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
