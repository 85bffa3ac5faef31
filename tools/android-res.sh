#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <target>/aar (their classes into target/classes, the test
# library's into target/test-classes) and builds R and resources.ap_ with Debian's aapt.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
res=()
packages=()
cd "$target/aar"
# appcompat-v7 first: its resources win over the other AARs'.
for aar in com.android.support.appcompat-v7-*.aar $(ls *.aar | grep -v appcompat-v7); do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../$aar")
    classes=$target/classes
    case $aar in androidx.test.*) classes=$target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        mkdir -p "$classes" && (cd "$classes" && jar xf "$target/aar/$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$target/aar/$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
