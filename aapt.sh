#!/bin/bash
# Run by the pom at generate-sources with OUT (target) and ANDROID_ALL (android-all jar).
# Unzips the AARs, gives Debian's aapt (API 29) the newer framework attributes AndroidX uses,
# then makes R for the app and every AAR package, and the resource APK that Robolectric loads.
set -euo pipefail
export LC_ALL=C
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXTRA=(com.weltavex.baseplay_banner)

for f in "$OUT"/aar-files/*.aar; do
  d="$OUT/aars/$(basename "$f" .aar)"
  [ -d "$d" ] && continue
  mkdir -p "$d"; (cd "$d" && unzip -qo "$f")
  # aapt v1 rejects <id name="x"/> and format= on android: attributes in styleables
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
done

# an "android" package with the attributes newer than API 29, under their real ids
STUB="$OUT/framework-stub"
if [ ! -f "$STUB/stub.apk" ]; then
  mkdir -p "$STUB/res/values"
  aapt dump resources "$FRAMEWORK" | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$STUB/known"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort > "$STUB/all"
  { echo '<resources>'
    join -v1 "$STUB/all" "$STUB/known" | while read -r n id; do
      printf '<attr name="%s" format="reference|string|integer|float|boolean|color|dimension|fraction"/><public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"
    done
    echo '</resources>'; } > "$STUB/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
  aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"
fi

RES=(-S src/main/res) ASSETS=()
for d in "$OUT"/aars/*; do
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES+=(-S "$d/res")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || [ -s "$d/R.txt" ]; then
    EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$OUT/r"; mkdir -p "$OUT/r"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$STUB/stub.apk" -J "$OUT/r" --extra-packages "$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd:)" \
  -F "$OUT/resources.ap_" 2> >(grep -v 'ResTable_typeSpec entry count inconsistent\|is beyond type entryCount' >&2)
