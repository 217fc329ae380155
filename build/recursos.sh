#!/usr/bin/env bash
# Abre as AARs que o Maven copiou (target/aar, target/aar-teste): as classes vão para
# target/classes (as de teste para target/test-classes) e os recursos entram no aapt do
# Debian, que gera coringa.casca.R, os R das bibliotecas e target/resources.ap_ para o Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

abrir() { # abrir <aar> <destino das classes>
  local d="$X/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

recursos=() pacotes=()
for a in "$T"/aar/*.aar; do
  abrir "$a" "$T/classes"
  d="$X/$(basename "$a" .aar)"
  if [ -d "$d/res" ]; then
    # O aapt v1 não aceita <id name="x"/> nem o atributo android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    recursos+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pacotes+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$T"/aar-teste/*.aar; do
  [ -f "$T/aar/$(basename "$a")" ] || abrir "$a" "$T/test-classes"
done

extras=$(printf '%s\n' "${pacotes[@]}" | sort -u | grep -v '^coringa.casca$' | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package coringa.casca --extra-packages "$extras" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# O androidx.core lê ColorStateListItem_android_lStar, que saiu junto com o atributo.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | while read -r r; do
  sed -i -E 's#(public static (final )?int ColorStateListItem_lStar\s*=\s*([^;]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' "$r"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=coringa.casca
PROP
