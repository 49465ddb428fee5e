#!/usr/bin/env bash
# Hace lo que el plugin de Android de Gradle haría antes de compilar: saca las clases de los AAR
# al class path, compila los recursos con aapt2 (los de las librerías, Capacitor y la app), genera
# las clases R y enlaza el apk de recursos que lee Robolectric. Lo llama el pom en generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
W=$T/recursos
CAP=node_modules/@capacitor
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" "$T/generated-sources/r" "$T/assets"
mkdir -p "$W/zips" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

zips=()
paquetes=com.getcapacitor.android:com.capacitorjs.plugins.localnotifications
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$W/aar/$n
  mkdir -p "$d" && unzip -q -o "$a" -d "$d"
  # Los AAR de androidx.test que trae Robolectric van solo a las pruebas.
  case $n in monitor-*|espresso-idling-resource-*) destino=$T/test-classes ;; *) destino=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$destino" -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res.apk de Debian es API 29: no conoce android:lStar ni los atributos de la
    # pantalla de arranque de la API 31.
    [ -f "$d/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
    case $n in core-splashscreen-*) rm -rf "$d/res/values-v31" ;; esac
    aapt2 compile --dir "$d/res" -o "$W/zips/$n.zip"
    zips+=(-R "$W/zips/$n.zip")
    if [ -s "$d/R.txt" ]; then
      paquetes=$paquetes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    fi
  fi
done

aapt2 compile --dir "$CAP/android/capacitor/src/main/res" -o "$W/zips/capacitor.zip"
aapt2 compile --dir "$CAP/local-notifications/android/src/main/res" -o "$W/zips/localnotifications.zip"
aapt2 compile --dir src/main/res -o "$W/zips/app.zip"
cp -r "$CAP/android/capacitor/src/main/assets/." src/main/assets/. "$T/assets/"

aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml \
  "${zips[@]}" -R "$W/zips/capacitor.zip" -R "$W/zips/localnotifications.zip" -R "$W/zips/app.zip" \
  --auto-add-overlay --warn-manifest-validation -A "$T/assets" --java "$T/generated-sources/r" \
  --extra-packages "$paquetes" -o "$T/nido.apk"
