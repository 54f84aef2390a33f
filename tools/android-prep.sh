#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources). maven-dependency-plugin has written the AARs' paths, in
# pom order, to target/aar/main.path and target/aar/test.path. This script
#   1. unpacks each AAR to target/aar/<main|test>-<n>-<name>/ and makes its res/ readable by aapt v1 (AARs target aapt2);
#   2. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes
#      (test-only AARs such as androidx.test:monitor), so javac, kotlinc and surefire see them;
#   3. runs aapt (v1) once over the app's res + every AAR's res (app first, then pom order: earlier wins),
#      writing R.java for the app package, every AAR package and the extra packages (one merged table,
#      final ids) and the resource APK target/resources.ap_;
#   4. writes com/android/tools/test_config.properties so Robolectric finds the manifest and resource APK;
#   5. makes target/localhost.p12, the stand-in servers' localhost certificate (key and trust store).
# Usage: android-prep.sh <basedir> <app package> <extra packages, colon-separated> <framework-res.apk>
set -euo pipefail
base=$1 pkg=$2 extra=$3 fw=$4
t=$base/target
# unzip <dir> <zip>: Info-ZIP's unzip when present (fast), else the JDK's jar tool (one JVM per call)
unz() {
  if command -v unzip >/dev/null; then unzip -qo "$2" -d "$1"
  else (cd "$1" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$2"); fi
  rm -f "$1/META-INF/MANIFEST.MF"
}

command -v aapt >/dev/null && [ -f "$fw" ] || { echo "needs aapt and $fw: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" \
         "$t/generated-test-resources/android/com/android/tools"

res=() pkgs=() assets=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  IFS=: read -r -a aars < <(cat "$t/aar/$kind.path" 2>/dev/null; echo)
  i=100
  for a in "${aars[@]}"; do
    [ -f "$a" ] || continue
    i=$((i + 1)); d=$t/aar/$kind-$i-$(basename "${a%.aar}")
    rm -rf "$d"; mkdir -p "$d"; unz "$d" "$a"
    [ -f "$d/classes.jar" ] && unz "$out" "$d/classes.jar"
    for l in "$d"/libs/*.jar; do [ -f "$l" ] && unz "$out" "$l"; done
    [ $kind = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-only syntax -> aapt v1: <id name="x"/> becomes <item type="id" name="x"/>; no format= on
      # re-declared android: attrs; every @id/x reference may declare x (aapt2 allows forward references)
      find "$d/res" -path '*/res/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" ! -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
    [ -d "$d/assets" ] && assets+=(-A "$d/assets")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
  done
done

extras=$(printf '%s\n' "${pkgs[@]}" ${extra//:/ } | sort -u | paste -sd: -)
app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
[ -d "$base/stubs/res" ] && app_res+=(-S "$base/stubs/res")
app_assets=(); [ -d "$base/src/main/assets" ] && app_assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${app_res[@]}" "${res[@]}" "${app_assets[@]}" "${assets[@]}" \
  --custom-package "$pkg" --extra-packages "$extras" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"

cat > "$t/generated-test-resources/android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
[ -f "$t/localhost.p12" ] || "${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -genkeypair -keystore "$t/localhost.p12" \
  -storetype PKCS12 -storepass changeit -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
echo "android-prep: ${#pkgs[@]} AAR packages, R in $t/generated-sources/aapt, resources in $t/resources.ap_"
