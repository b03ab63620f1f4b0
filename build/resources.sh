#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin has copied the AARs to target/aar.
# 1. Unpacks each AAR's classes.jar and libs/*.jar: main AARs into target/classes, test-only ones
#    into target/test-classes.
# 2. Links src/main/res with the main AARs' res (Debian aapt v1, android-all 14 as framework) into
#    target/resources.ap_ and writes the library R classes to target/generated-sources/r; the
#    generated com/ixtazo/mobile/R.java is dropped (src/main/java has the app's R with its ids).
# 3. Makes the stub server's TLS key (target/stub-keystore.p12) and a truststore holding its
#    certificate (target/stub-truststore.p12), password stubpass.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  dir=$t/aar/x/$(basename "$aar" .aar) out=$t/classes
  case $aar in */test/*) out=$t/test-classes ;; esac
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d $out
  done
  [ $out = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 doesn't know the <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $t/framework/android-all.jar \
  -S src/main/res "${res[@]}" -F $t/resources.ap_ -J $t/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm $t/generated-sources/r/com/ixtazo/mobile/R.java

ks=$t/stub-keystore.p12 ts=$t/stub-truststore.p12
if [ ! -f $ks ]; then
  rm -f $ts
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $ks -storepass stubpass
  keytool -exportcert -alias stub -keystore $ks -storepass stubpass -file $t/stub.cer
  keytool -importcert -noprompt -alias stub -file $t/stub.cer -storetype PKCS12 -keystore $ts -storepass stubpass
fi
