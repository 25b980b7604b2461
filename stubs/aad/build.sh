#!/usr/bin/env bash
# Stand-in material for the Azure AD token endpoint (stubs/aad, see AadTokenServer.java), made
# anew in target/ with the JDK's keytool: a self-signed key for login.microsoftonline.com
# (aad.p12), a trust store holding its certificate (truststore.p12), both with the password
# "changeit", and a hosts file mapping that host (and localhost and this machine's own name, which
# InetAddress.getLocalHost looks up) to this machine, for -Djdk.net.hosts.file.
set -euo pipefail
cd "$(dirname "$0")"
host=login.microsoftonline.com
mkdir -p target
rm -f target/aad.p12 target/truststore.p12 target/aad.crt
keytool -genkeypair -alias aad -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" \
  -ext "SAN=dns:$host" -keystore target/aad.p12 -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias aad -keystore target/aad.p12 -storepass changeit -file target/aad.crt
keytool -importcert -alias aad -file target/aad.crt -keystore target/truststore.p12 \
  -storetype PKCS12 -storepass changeit -noprompt
printf '127.0.0.1 %s\n127.0.0.1 localhost\n127.0.0.1 %s\n' "$host" "$(hostname)" > target/hosts
