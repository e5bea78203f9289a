#!/bin/bash
# The Android steps Maven has no plugin for here (run by pom.xml at generate-sources): unpacks the
# AARs' classes into the class dirs, runs Debian's aapt v1 over the app's and the libraries' res to
# make R and the resource apk (with the assets and npm's fabric.min.js), and writes Robolectric's
# test config.
set -euo pipefail
cd "$(dirname "$0")"; T=$PWD/target; X=$T/aar; G=$T/gen
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$G" "$T/assets"; mkdir -p "$X" "$G/res/values" "$G/java" "$T/classes" "$T/tmp" "$T/assets" \
  "$T/test-classes/com/android/tools"
S=(-S "$G/res" -S src/main/res); P=()
for f in "$T"/aars/*/*.aar; do
  out=$T/classes; [[ $f == */aars/test/* ]] && out=$T/test-classes
  [[ $out == */test-classes && -f $T/aars/main/${f##*/} ]] && continue
  d=$X/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  S+=(-S "$d/res")
  # aapt v1 reads no aapt2-era forms: <id name> and format on android: attrs
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
    -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
    -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
done
# layouts may use @id/x before its @+id/x: declare every id first
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$X"/*/res 2>/dev/null | sort -u \
  | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>'; } > "$G/res/values/ids.xml"
cp -r src/main/assets/. "$T/assets/"
if [ ! -f "$T/fabric/package/dist/fabric.min.js" ]; then
  mkdir -p "$T/fabric"; (cd "$T/fabric" && npm pack -q fabric@5.3.0 >/dev/null && tar xzf fabric-5.3.0.tgz)
fi
cp "$T/fabric/package/dist/fabric.min.js" "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I "$FW" -A "$T/assets" \
  -J "$G/java" --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$G/java" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalvolix.baptismcommunion
P
