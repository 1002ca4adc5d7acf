#!/usr/bin/env bash
# Explodes the AARs copied by maven-dependency-plugin (target/aar/files/<scope>/*.aar) into
# target/aar/exploded/<scope>/<name>/ (classes.jar, libs/, res/, AndroidManifest.xml, R.txt) and
# unpacks their classes: compile scope into target/classes (main + test class path),
# runtime and test scope into target/test-classes (test class path only).
set -euo pipefail
build=$1; classes=$2; test_classes=$3
files=$build/aar/files; exploded=$build/aar/exploded
stamp=$build/aar/.stamp
mkdir -p "$classes" "$test_classes"
state=$(cd "$files" 2>/dev/null && find . -name '*.aar' -printf '%p %s %T@\n' | sort | md5sum | cut -d' ' -f1 || true)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$state" ] && [ -d "$classes/androidx" ]; then
  echo "aar-classes: up to date"; exit 0
fi
rm -rf "$exploded"
n=0
for scope_dir in "$files"/*/; do
  scope=$(basename "$scope_dir")
  case "$scope" in compile) dest=$classes ;; *) dest=$test_classes ;; esac
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    d=$exploded/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -x "META-INF/MANIFEST.MF" -d "$dest" 2>/dev/null || true; }
    done
    n=$((n+1))
  done
done
echo "$state" > "$stamp"
echo "aar-classes: $n AARs unpacked"
