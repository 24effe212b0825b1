#!/usr/bin/env bash
# Android AAR + resource step, run by maven-antrun-plugin in generate-sources.
#  1. unpack each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
#     into target/aar/<name>/ resp. target/aar-test/<name>/
#  2. unzip their classes.jar (+ libs/*.jar) into target/classes (main) resp. target/test-classes (test)
#  3. aapt (v1, Debian) against the API 29 framework-res.apk (+ build/android-ext for newer attrs):
#       R.java for the app package, every AAR package and $EXTRA_PACKAGES -> $R_DIR
#       resource APK (resources.arsc + binary manifest + res/ + assets/) -> $RES_APK
# env: JAVA_HOME BASEDIR TARGET CLASSES TEST_CLASSES R_DIR RES_APK FRAMEWORK_RES EXTRA_PACKAGES
set -euo pipefail

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
JAR="$JAVA_HOME/bin/jar"; [ -x "$JAR" ] || JAR=jar

fix_res() { # make aapt2-era AAR resources digestible for aapt v1
  # <id name="x"/> (aapt2 shorthand, lifecycle/savedstate) -> <item type="id" name="x"/>
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
}

unpack() { # $1 = dir with *.aar, $2 = unpack root, $3 = class output dir
  mkdir -p "$2" "$3"
  for d in "$2"/*/; do   # drop AARs no longer on the dependency list
    [ -d "$d" ] && [ ! -e "$1/$(basename "$d").aar" ] && rm -rf "$d"
  done
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && "$JAR" xf "$f")
      if [ -d "$d/res" ]; then fix_res "$d/res"; fi
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$3" && "$JAR" xf "$j"); fi
      done
      touch "$d/.done"
    fi
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack "$TARGET/aar-files/main" "$TARGET/aar" "$CLASSES"
unpack "$TARGET/aar-files/test" "$TARGET/aar-test" "$TEST_CLASSES"

res_args=(-S "$BASEDIR/src/main/res")     # first -S wins on conflicts: the app overrides libraries
packages=("$EXTRA_PACKAGES")
for aar in "$TARGET"/aar/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  # support-compat's res/ clashes with androidx core's attributes: its classes only (R comes from the rest)
  case "$aar" in */support-compat-*/) continue ;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "${aar%/}/res"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d "$BASEDIR/src/main/assets" ]; then assets=(-A "$BASEDIR/src/main/assets"); fi

# framework-res.apk is API 29, but core >= 1.7 declares android:lStar (API 31). A tiny extension
# "android" package (aapt -x => package id 0x01) holds such attrs with their real ids; it is passed
# as a second -I. aapt then warns about inconsistent entry counts: filtered below, harmless.
EXT_APK="$TARGET/android-ext.apk"
aapt package -f -x -M "$BASEDIR/build/android-ext/AndroidManifest.xml" \
  -S "$BASEDIR/build/android-ext/res" -F "$EXT_APK"

rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" -I "$EXT_APK" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$R_DIR" --extra-packages "$extra" \
  -F "$RES_APK" \
  2> >(grep -v -E 'ResTable_typeSpec entry count inconsistent|is beyond type entryCount' >&2)
set +x
# com.brimemex.ymvn.Manifest is a source of the app's own: drop aapt's copy
rm -f "$R_DIR/com/brimemex/ymvn/Manifest.java"
