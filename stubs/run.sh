#!/usr/bin/env bash
# Runs a command (the tests, or the app's start) with the stand-in for the app's file server:
# stubs/Server.java serves script.txt and moreapp.txt from target/stub/files on 127.0.0.1:443,
# where stubs/hosts (copied into target/stub, so that a test can go offline) sends files.example;
# the test JVM trusts its certificate (see pom.xml).
# The server is stopped when the command ends.
set -u
cd "$(dirname "$0")/.."
dir=target/stub
mkdir -p "$dir/files"
cp stubs/script.txt stubs/moreapp.txt "$dir/files/"
cp stubs/hosts "$dir/"
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias files \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=files.example -ext SAN=dns:files.example >/dev/null 2>&1
  keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias files -file "$dir/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias files -file "$dir/server.cer" >/dev/null 2>&1
fi
java stubs/Server.java 443 "$dir/server.p12" changeit "$dir/files" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
"$@"
