#!/usr/bin/env bash
# usage: android-res.sh <manifest> <app res dir> <exploded aar dir> <gen dir> <out .ap_> <custom package>
# Links the app's res with every exploded AAR's res/ (app first = highest priority) against Debian's framework-res.apk,
# writes R.java for the custom package and for each AAR's own package (--extra-packages), and the .ap_
# (with the app's assets beside its res).
set -euo pipefail
manifest="$1"; appres="$2"; aars="$3"; gen="$4"; out="$5"; pkg="$6"
fw=/usr/share/android-framework-res/framework-res.apk
args=(-S "$appres")
extra=()
shopt -s nullglob
for d in "$aars"/*/; do
  d="${d%/}"
  [ -f "$d/AndroidManifest.xml" ] || continue
  p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    extra+=("$p")
  fi
done
mkdir -p "$gen"
ep="$(IFS=:; echo "${extra[*]}")"

assets="$(dirname "$appres")/assets"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$manifest" "${args[@]}" ${assets:+-A "$assets"} -I "$fw" -F "$out" \
  --custom-package "$pkg" ${ep:+--extra-packages "$ep"}
