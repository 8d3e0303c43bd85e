#!/bin/bash
# Makes the stand-in web server's certificate (one SAN per host in stubs/hosts) and a trust store
# holding it, under target/stubs. Run by Maven before the tests.
set -e
cd "$(dirname "$0")/.."
out=target/stubs
[ -f $out/truststore.p12 ] && [ $out/truststore.p12 -nt stubs/hosts ] && exit 0
rm -rf $out && mkdir -p $out
san=$(grep -v '^#' stubs/hosts | tr -s ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -keystore $out/server.p12 -storetype PKCS12 -storepass changeit -alias web \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore $out/server.p12 -storepass changeit -alias web -file $out/web.crt >/dev/null 2>&1
keytool -importcert -noprompt -keystore $out/truststore.p12 -storetype PKCS12 -storepass changeit \
  -alias web -file $out/web.crt >/dev/null 2>&1
