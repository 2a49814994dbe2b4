#!/bin/sh
# Expands classes.jar (and libs/*.jar) of every .aar in $1 into the class folder $2.
set -eu
aars=$1; out=$2
mkdir -p "$out"
tmp=$(mktemp -d)
for a in "$aars"/*.aar; do
  rm -rf "$tmp"/*
  unzip -q -o "$a" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
done
rm -rf "$tmp"
rm -f "$out/META-INF/MANIFEST.MF"
