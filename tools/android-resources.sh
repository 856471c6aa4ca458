#!/usr/bin/env bash
# Build step of pom.xml: unpacks the AARs that Maven gathered and puts their classes on the class
# paths (main AARs into target/classes, test ones into target/test-classes), then makes R for the
# app and for every AAR package, and the resource apk that Robolectric loads, in one aapt call.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$gen"

extract() { # extract <aar file> <class folder>: echoes the folder it is unpacked in
	local dir="${1%.aar}"
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$1")
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
	done
	rm -rf "$2/META-INF"
	echo "$dir"
}

res=()
packages=()
for file in "$target"/aar/*.aar; do
	aar=$(extract "$file" "$target/classes")
	[ -d "$aar/res" ] && res+=(-S "$aar/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for file in "$target"/aar-test/*.aar; do
	if [ -f "$file" ]; then extract "$file" "$target/test-classes" > /dev/null; fi
done

aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
	--auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-I "$framework" -F "$target/resources.ap_"
