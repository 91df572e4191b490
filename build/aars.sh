#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder. Unpacks each AAR that Maven copied into
# target/aars, puts its classes into target/classes (on every compile and test class path), and
# links the app's and the libraries' resources with Debian's aapt: the R classes go to
# target/generated-sources/r and the resource table to target/resources.ap_ for Robolectric.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aars/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*'
  done
done
res_of() { ls -d "$out"/aars/"$1"-[0-9]*/res | head -n 1; }
session_res=$(res_of media3-session)
core_res=$(res_of core)
media_res=$(res_of media)
# lStar is an API 31 attribute; Debian's framework-res is API 29.
sed -i '/lStar/d' "$core_res/values/values.xml"
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${app_res[@]}" -S "$session_res" -S "$core_res" -S "$media_res" \
  -J "$out/generated-sources/r" \
  --extra-packages androidx.media3.session:androidx.core:androidx.media \
  -F "$out/resources.ap_"
