#!/usr/bin/env bash
# Unpacks the library AARs (classes for javac and Robolectric, resources for aapt), then lets
# Debian's aapt make R and the resource apk from src/main/res. Run by Maven in generate-sources.
set -euo pipefail
top=$(pwd)
t=$top/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/aar-x"
res=(-S "$top/src/main/res")
assets=()
[[ -d $top/src/main/assets ]] && assets=(-A "$top/src/main/assets")
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar-x/$name
  if [[ ! -d $d || $aar -nt $d ]]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [[ -f $d/res/values/values.xml ]] && sed -i -E 's#<id name="([^"]+)"( )?/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    touch "$d"
  fi
  [[ $name == com.android.support.* ]] && continue
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# ROUT (optional) sends R to another folder and skips the apk: a quick compile check.
if [[ -n ${ROUT:-} ]]; then
  exec aapt package -f -m --auto-add-overlay -J "$ROUT" -M "$top/src/main/AndroidManifest.xml" \
    "${res[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk
fi
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.evlelor.weather.live.local
PROPS
