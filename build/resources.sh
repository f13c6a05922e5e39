#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into target/classes, or target/test-classes for
# test-only ones), then makes R and the resource package with Debian's aapt.
set -euo pipefail
target=$1 frameworkres=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aars/x"
resdirs=() packages=()
unpack() { # aar, classes dir
	local name dir
	name=$(basename "$1" .aar) dir="$target/aars/x/$(basename "$1" .aar)"
	rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
	for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
		[ -f "$jar" ] || continue
		unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
	done
}
for aar in "$target"/aars/app/*.aar; do
	unpack "$aar" "$target/classes"
	dir="$target/aars/x/$(basename "$aar" .aar)"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resdirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
for aar in "$target"/aars/test/*.aar; do
	[ -f "$target/aars/app/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
	-S "$root/src/main/res" "${resdirs[@]}" -I "$frameworkres" \
	--extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
