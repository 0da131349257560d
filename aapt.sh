#!/bin/bash
# Called by exec-maven-plugin in generate-sources, from the project's base directory, after
# maven-dependency-plugin copied the AARs into target/aar (compile+runtime) and target/test-aar (test).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res (API 29)

# 1. Unzip each AAR beside itself, and its classes.jar (+ libs/*.jar) into the output folder,
#    which Maven puts on the class paths (it puts no AAR there).
mkdir -p $T/classes $T/test-classes
for a in $T/aar/*.aar $T/test-aar/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aar/*) out=$T/classes;; *) out=$T/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  # aapt 1 knows no <id name="x"/> shorthand, which aapt 2 writes into AARs
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
done

# 2. Framework attrs newer than API 29 that AAR resources name: a tiny "android" package holding
#    them at their real ids, used as a second -I.
X=$T/android-extra
mkdir -p $X/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $X/AndroidManifest.xml
cat > $X/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/> <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $X/AndroidManifest.xml -S $X/res -F $X.apk

# 3. App res first (it wins), then every AAR's res as an overlay. R.java for the app's package
#    and for each AAR whose code reads its R (has an R.txt).
RES=(-S src/main/res)
PKGS=()
for d in $T/aar/*/; do
  [ -d "${d}res" ] && RES+=(-S "${d}res")
  [ -s "${d}R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FW -I $X.apk \
  "${RES[@]}" "${ASSETS[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/app.ap_ \
  2>&1 | { grep -v '^ResourceType W' || true; }
