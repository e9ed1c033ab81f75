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
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    # the support libraries' resources repeat androidx's: only their R is made (material-dialogs
    # inflates support views that read it)
    [[ $name == com.android.support.* ]] || res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# androidx dropped a few support appcompat resources that the support views still read through R:
# they are taken from the support AAR
sup=$t/aar-x/com.android.support.appcompat-v7/res
ax=$t/aar-x/androidx.appcompat.appcompat/res
x=$t/support-extra
if [[ -d $sup && ! -d $x ]]; then
  mkdir -p "$x/values"
  for f in "$sup"/drawable*/*; do
    dir=$(basename "$(dirname "$f")") n=$(basename "$f")
    compgen -G "$ax/drawable*/${n%%.*}.*" >/dev/null || { mkdir -p "$x/$dir"; cp "$f" "$x/$dir/"; }
  done
  awk 'NR == FNR { if (match($0, /name="[^"]+"/)) have[substr($0, RSTART, RLENGTH)] = 1; next }
       /^ *<(bool|color|string) name="/ && match($0, /name="[^"]+"/) && !(substr($0, RSTART, RLENGTH) in have)' \
    "$ax/values/values.xml" "$sup/values/values.xml" | { echo '<resources>'; cat; echo '</resources>'; } > "$x/values/values.xml"
fi
[[ -d $x ]] && res+=(-S "$x")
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
