#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the class folders) and makes R with aapt.
# Arguments: the build directory, the framework-res.apk to link against.
set -e
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
compile=$(cat "$target/aar-compile.txt")
res_args=() packages=()
unpack() { # aar, class folder
  local dir=$work/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
  if [ "$2" = "$target/classes" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
IFS=: read -ra aars <<< "$compile" || true
for aar in "${aars[@]}"; do unpack "$aar" "$target/classes"; done
IFS=: read -ra aars <<< "$(cat "$target/aar-test.txt")" || true
for aar in "${aars[@]}"; do
  case ":$compile:" in *":$aar:"*) continue;; esac
  unpack "$aar" "$target/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
