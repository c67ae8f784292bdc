#!/usr/bin/env bash
# Links the app's resources with the unpacked AARs' through Debian's aapt: writes R classes, the resource
# APK and test_config.properties that Robolectric reads, and puts each AAR's classes on the class path.
set -euo pipefail
aars=$1 target=$2 root=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}/
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  # Resources for API 30 and up name framework resources that API 29's framework-res lacks.
  [ -d "$dir"res ] && find "$dir"res -maxdepth 1 -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
  # aapt 1 reads neither <id> tags, formats given to android: attributes nor fractions in <dimen>, and
  # API 29's framework-res has no android:lStar, which androidx.core declares in a styleable.
  [ -d "$dir"res ] && find "$dir"res -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<dimen name="\([^"]*\)">\([0-9.]*%\)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' {} +
  [ -d "$dir"res ] && res+=(-S "$dir"res)
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)
  # photoeditor's R is the project's own (src/main/java), pinned by res/values/public.xml.
  [ -n "$package" ] && [ "$package" != ja.burhanrashid52.photoeditor ] && packages+=("$package")
done
# aapt 1 wants an id defined before a layout names it with @id/: declare every id the libraries name.
mkdir -p "$target/ids/values"
{ echo '<resources>'; cat "$aars"/*/res/*/*.xml | grep -o '@+\?id/[A-Za-z0-9_]*' | sed 's/.*id\///' | sort -u |
  sed 's/.*/<item type="id" name="&"\/>/'; echo '</resources>'; } > "$target/ids/values/ids.xml"
res+=(-S "$target/ids")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar: put android:lStar (0x01010647 from API 31 on, which
# Robolectric's framework has) back into the styleable that the API 29 link left it out of.
find "$gen" -name R.java -exec sed -i -e '/int\[\] ColorStateListItem = {/,/};/s/0x0101031f, /0x0101031f, 0x01010647, /' \
  -e 's/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;/' \
  -e 's/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4; public static final int ColorStateListItem_android_lStar = 2;/' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.belnofen.my_ai
PROPS
