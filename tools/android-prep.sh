#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin). Inputs written by maven-dependency-plugin:
#   target/aar/main.list  - compile+runtime AARs, ':'-separated, class-path order (consumers before their deps)
#   target/aar/all.list   - same incl. test scope
#   target/aar/asm.list   - ASM jars (for tools/Jetify.java)
# Does: explode AARs, put classes.jar (+libs/*.jar) of main AARs into target/classes and of test-only AARs
#       into target/test-classes, jetify android.support refs, run aapt1 over app res + every AAR res,
#       write R.java (app + each lib package) to target/generated-sources/aapt, and write Robolectric's
#       com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); cd "$BASE"
APP_PKG=${APP_PKG:-com.example.app}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
command -v aapt >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

X=$T/aar/x; rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
mapfile -t MAIN < <(tr ':' '\n' < "$T/aar/main.list" | sed '/^$/d')
mapfile -t ALL  < <(tr ':' '\n' < "$T/aar/all.list"  | sed '/^$/d')
ASMCP=$(cat "$T/aar/asm.list")

declare -A IS_MAIN=(); for a in "${MAIN[@]}"; do IS_MAIN["$a"]=1; done
RES_ARGS=(); PKGS=(); ASSET_ARGS=(); n=0
for aar in "${ALL[@]}"; do
  n=$((n+1)); d=$X/$(printf '%03d' $n)-$(basename "$aar" .aar); mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -n "${IS_MAIN[$aar]:-}" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    # (grep -c, not grep -q: with pipefail, grep -q exiting early makes unzip die of SIGPIPE -> random false)
    # Only pre-androidx libraries reference these (androidx.core itself legitimately ships android/support/v4/os|app AIDL classes).
    if unzip -p "$j" '*.class' 2>/dev/null | grep -a -c -E 'android/support/(v7/|v4/util/|v4/view/|v4/content/|annotation/)' >/dev/null; then
      java -cp "$ASMCP" "$BASE/tools/Jetify.java" "$j" "$j.jetified"; mv "$j.jetified" "$j"
      echo "android-prep: jetified $(basename "$aar")"
    fi
    unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
  done
  [ -n "${IS_MAIN[$aar]:-}" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 compatibility (AARs are built with aapt2):
    #  - '<id name="x"/>' shorthand is aapt2-only -> '<item type="id" name="x"/>'
    #  - re-declaring a framework attr with a format inside declare-styleable ('<attr format="float" name="android:alpha"/>')
    #    is an aapt1 error ("Attribute android:alpha has already been defined") -> drop the format
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:\([^"]*\)"[[:space:]]*/>#<attr name="android:\1"/>#g' \
      -e 's#<attr name="android:\([^"]*\)" format="[^"]*"[[:space:]]*/>#<attr name="android:\1"/>#g'
    #  - aapt2 accepts '@id/x' before/without any '@+id/x'; aapt1 needs the id declared: declare every referenced id
    #    that the AAR's values don't already declare
    ids=$(grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$d/res" --include='*.xml' | sed -E 's#@\+?id/##' | sort -u || true)
    have=$(grep -rhoE '<item[^>]*type="id"[^>]*name="[^"]+"|<item[^>]*name="[^"]+"[^>]*type="id"' "$d/res" --include='*.xml' | grep -oE 'name="[^"]+"' | sed -E 's/name="(.*)"/\1/' | sort -u || true)
    missing=$(comm -23 <(printf '%s\n' $ids | sort -u) <(printf '%s\n' $have | sort -u) | sed '/^$/d')
    if [ -n "$missing" ]; then
      mkdir -p "$d/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?><resources>'; printf '<item type="id" name="%s"/>\n' $missing; echo '</resources>'; } > "$d/res/values/aapt1-ids.xml"
    fi
    RES_ARGS+=(-S "$d/res")
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && ASSET_ARGS+=(-A "$d/assets")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | awk '!seen[$0]++' | paste -sd: -)

APP_ASSETS=(); [ -d src/main/assets ] && APP_ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 34 \
  --extra-packages "$EXTRA" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  "${APP_ASSETS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/aapt" -F "$T/app-resources.ap_"
{ set +x; } 2>/dev/null

# Robolectric 4.18.1 needed only android_resource_apk (binary mode: resources, compiled manifest incl. Application
# class, and assets all come from the .ap_); the other three keys were shown to be unnecessary but are harmless.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/app-resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: ${#ALL[@]} AARs (${#MAIN[@]} main), ${#PKGS[@]} library R packages"
