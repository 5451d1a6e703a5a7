#!/bin/bash
# Compile Android resources with Debian's aapt and merge AAR classes.
# Usage: aapt.sh <project.basedir> <project.build.directory>
# Expects maven-dependency-plugin copy-dependencies (includeTypes=aar) to have put
#   compile/runtime AARs into <target>/aar-files/main/*.aar
#   test-only AARs       into <target>/aar-files/test/*.aar
# Each is unzipped to <target>/aars/<name>/ or <target>/test-aars/<name>/.
set -euo pipefail
BASEDIR=$(cd "${1:?basedir}" && pwd)
TARGET=${2:?build dir}
mkdir -p "$TARGET"
TARGET=$(cd "$TARGET" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}
GEN="$TARGET/generated-sources/r"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$GEN" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/tmp"  # tmp = surefire java.io.tmpdir

# Put each AAR's classes.jar (and libs/*.jar) where javac and surefire see them.
unpack_classes() { # <aar dir> <dest>
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest"
  done
  rm -f "$dest/module-info.class" "$dest/META-INF/MANIFEST.MF"
}

shopt -s nullglob
rm -rf "$TARGET/aars" "$TARGET/test-aars"
for kind in main test; do
  dest="$TARGET/aars"; [ $kind = test ] && dest="$TARGET/test-aars"
  for f in "$TARGET/aar-files/$kind"/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "$dest/$n"
    unzip -qo "$f" -d "$dest/$n"
  done
done
# aapt (v1) does not know the aapt2-only shorthand <id name="x"/> used by
# lifecycle/savedstate AARs: rewrite it to <item type="id" name="x"/>.
for f in "$TARGET"/aars/*/res/values*/*.xml; do
  if grep -q '<id ' "$f"; then
    sed -i 's#<id \([^>]*\)/>#<item type="id" \1/>#g' "$f"
  fi
done

res_args=()
pkgs=()
for d in "$TARGET"/aars/*/; do
  d=${d%/}
  unpack_classes "$d" "$TARGET/classes"
  has_res=
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res"); has_res=1
  fi
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  # An R class is needed for the AAR's package if it has resources or if its
  # code refers to <pkg>/R$... (e.g. lifecycle's ViewTreeLifecycleOwner -> R.id).
  if [ -n "$has_res" ] || { [ -f "$d/classes.jar" ] && grep -aq "${pkg//.//}/R\\$" <(unzip -p "$d/classes.jar"); }; then
    pkgs+=("$pkg")
  fi
done
for d in "$TARGET"/test-aars/*/; do
  unpack_classes "${d%/}" "$TARGET/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: $((${#res_args[@]} / 2)) AAR res dirs; R classes for: $extra"

assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

rm -f "$TARGET/app.ap_"
# -S order = precedence (first wins): app first, then AARs.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$TARGET/app.ap_"
echo "aapt: wrote $TARGET/app.ap_ and R.java under $GEN"
