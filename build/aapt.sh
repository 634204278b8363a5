#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project folder.
# Unpacks the AARs that copy-dependencies put in target/aar: their classes go to target/classes,
# their res/ are handed to one run of Debian's aapt (packages aapt, android-framework-res; .ci/run
# installs them), which writes the R classes to target/generated-sources/r and the resource apk
# target/resources.ap_ that Robolectric reads (src/test/resources/com/android/tools/).
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aapt.sh: needs: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/generated-sources/r
PKGS=cz.galrirex.inewshd
RES=()
for aar in $T/aar/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's short form <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS=$PKGS:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
rm -rf $T/classes/META-INF
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  "${ASSETS[@]}" -I $FW -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
