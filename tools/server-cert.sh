#!/usr/bin/env bash
# Makes the localhost certificate of the backend replacement (stubs/server) with keytool:
# target/server-keystore.p12 (RSA key + certificate, SAN dns:localhost, ip:127.0.0.1) for the
# server, and target/server-truststore.p12 (the certificate as a trusted entry) for the JVMs that
# call it. Skips the work when both files exist. Test-only key; the password is not a secret.
set -euo pipefail
cd "$(dirname "$0")/.."
keystore=target/server-keystore.p12
truststore=target/server-truststore.p12
pass=localhost
if [ -f "$keystore" ] && [ -f "$truststore" ]; then
  exit 0
fi
mkdir -p target
rm -f "$keystore" "$truststore" target/server-cert.pem
keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass "$pass" -keypass "$pass" \
  -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
  -ext "SAN=dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore "$keystore" -storetype PKCS12 -storepass "$pass" -alias localhost \
  -rfc -file target/server-cert.pem >/dev/null 2>&1
keytool -importcert -keystore "$truststore" -storetype PKCS12 -storepass "$pass" -alias localhost \
  -file target/server-cert.pem -noprompt >/dev/null 2>&1
echo "server-cert.sh: made $keystore and $truststore"
