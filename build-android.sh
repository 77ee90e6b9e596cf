#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AndroidX AARs' classes, runs aapt for R and the
# resource package, and tells Robolectric where the merged manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  unzip -o -q "$aar" classes.jar -d $t/aar-tmp && { unzip -o -q $t/aar-tmp/classes.jar -x 'META-INF/*' -d $t/classes 2>/dev/null || [ $? -eq 11 ]; }
done
rm -rf $t/aar-tmp
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=tv.allevik.omnideo
PROPS
# A key and certificate for this machine's TLS servers (prosody, the bandwidth route), trusted by the JVM's trust store setting
if [ ! -f $t/tls/truststore.jks ]; then
  mkdir -p $t/tls
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:ws1.example,dns:xmpp.server.example,dns:conference.localhost,ip:127.0.0.1 \
    -keystore $t/tls/server.p12 -storetype PKCS12 -storepass changeit > /dev/null 2>&1
  keytool -exportcert -rfc -alias server -keystore $t/tls/server.p12 -storepass changeit -file $t/tls/server.crt > /dev/null
  keytool -importcert -noprompt -alias server -file $t/tls/server.crt -keystore $t/tls/truststore.jks -storepass changeit > /dev/null 2>&1
fi
