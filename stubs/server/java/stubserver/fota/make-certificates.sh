#!/usr/bin/env bash
# Makes the certificate authority of the firmware-update replacement and the server certificate it
# signs, with the JDK's keytool: ca.p12 (the authority's key, kept here), server.p12 (the server's
# key and chain, which FotaServer loads) and the app's src/main/assets/ca.pem (the authority's
# certificate, which the app trusts for the update server).
set -euo pipefail
cd "$(dirname "$0")"
pass=fota-replacement
rm -f ca.p12 server.p12
keytool -genkeypair -alias ca -keyalg EC -groupname secp256r1 -dname "CN=Firmware update replacement CA" \
  -ext bc:c -startdate 2000/01/01 -validity 36500 -storetype PKCS12 -keystore ca.p12 -storepass $pass -keypass $pass
keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass $pass > ../../../../../src/main/assets/ca.pem
keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -dname "CN=localhost" \
  -startdate 2000/01/01 -validity 36500 -storetype PKCS12 -keystore server.p12 -storepass $pass -keypass $pass
keytool -certreq -alias server -keystore server.p12 -storepass $pass \
  | keytool -gencert -alias ca -keystore ca.p12 -storepass $pass -ext SAN=dns:localhost,ip:127.0.0.1 \
      -startdate 2000/01/01 -validity 36500 -rfc > server.pem
keytool -importcert -noprompt -alias ca -file ../../../../../src/main/assets/ca.pem -keystore server.p12 -storepass $pass
keytool -importcert -alias server -file server.pem -keystore server.p12 -storepass $pass
rm server.pem
