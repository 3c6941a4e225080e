#!/usr/bin/env bash
# Packages the app's resources and assets with aapt v1 against Debian's framework-res.apk, together with the
# resources of the AAR libraries, so that every resource keeps the id the given R.java files hold; puts the
# AAR classes on the class path and tells Robolectric where the packaged resources are.
# usage: tools/android-res.sh FRAMEWORK_RES_APK   (run from the project root by Maven's generate-sources)
set -euo pipefail
framework="$1"
t=target
rm -rf "$t/aar-x" "$t/aapt-public" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" src/main/assets

# unzip says 11 when a jar has no META-INF to leave out.
extract() { unzip -qo "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }

res_dirs=()
packages=()
for scope in main test; do
    classes="$t/classes"
    [ "$scope" = test ] && classes="$t/test-classes"
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        x="$t/aar-x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && extract "$x/classes.jar" "$classes"
        for jar in "$x"/libs/*.jar; do
            [ -e "$jar" ] && extract "$jar" "$classes"
        done
        [ -d "$x/res" ] && [ -s "$x/R.txt" ] || continue
        # aapt v1 knows neither API 30+ resources nor the aapt2 shorthands used by newer AARs.
        rm -rf "$x"/res/*-v3[0-9]*
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_dirs+=("$x/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    done
done

python3 tools/gen_public.py "$t/aapt-public" src/main/res "${res_dirs[@]}"

args=()
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S "$t/aapt-public" -S src/main/res "${args[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/android-resources.ap_"

# The given R.java of the app is compiled instead of aapt's.
rm -f "$t/generated-sources/aapt/com/ab/vectronix/R.java"
# android:lStar (API 31) was dropped above; androidx.core still reads the styleable index under that name.
find "$t/generated-sources/aapt" -name R.java -exec sed -i -E \
    's#^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android-resources.ap_
EOF
