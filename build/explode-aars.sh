#!/usr/bin/env bash
# usage: explode-aars.sh <dir with *.aar> <classes dest dir>
# For each AAR: extract it to <dir>/<name>/ (res/, AndroidManifest.xml, R.txt, classes.jar, libs/)
# and unzip its classes.jar (and libs/*.jar) into <classes dest dir>.
set -euo pipefail
src="$1"; dest="$2"
mkdir -p "$dest"
shopt -s nullglob
for a in "$src"/*.aar; do
  n="$(basename "$a" .aar)"
  rm -rf "$src/$n"; mkdir -p "$src/$n"
  unzip -q -o "$a" -d "$src/$n"
  for j in "$src/$n/classes.jar" "$src/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$dest"
  done
done
