#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar/{main,test}: their classes go into
# target/classes (or target/test-classes), their res/ folders into one aapt run, which writes R
# for the app package and every library package, and packs target/android/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
command -v aapt >/dev/null || { echo "android-res.sh: aapt is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip is missing" >&2; exit 1; }
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android-res.sh: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }
T=target/aar/unpacked
rm -rf "$T" target/generated-sources/r target/android
mkdir -p "$T" target/generated-sources/r target/android target/classes target/test-classes
resdirs=()
packages=()
for kind in main test; do
  dest=target/classes; [ "$kind" = test ] && dest=target/test-classes
  for aar in target/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$T/$name"
    for jar in "$T/$name/classes.jar" "$T/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$kind" = main ]; then
      # androidx (brought by play-services) repeats the support library's resources under new
      # packages: its classes are kept, its R is generated from the support resources
      case "$name" in androidx.*) ;; *)
      [ -d "$T/$name/res" ] && [ -n "$(ls -A "$T/$name/res")" ] && resdirs+=(-S "$T/$name/res") ;;
      esac
      if [ -s "$T/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/$name/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
rm -f target/classes/META-INF/MANIFEST.MF target/test-classes/META-INF/MANIFEST.MF
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resdirs[@]}" \
  -J target/generated-sources/r --extra-packages "$extra" \
  --output-text-symbols target/android -F target/android/resources.ap_ "${assets[@]}"
