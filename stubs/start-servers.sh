#!/usr/bin/env bash
# Builds and starts what the app needs running on this machine: Debian's Prosody (stubs/prosody) on
# 127.0.0.1:5222 for the app's XMPP domain chat.example, and the stub HTTPS server (stubs/server)
# on 127.0.0.1:443. It writes stubs/server/target/hosts, which points the app's backend host names
# at 127.0.0.1 (the JVM's jdk.net.hosts.file), and a trust store holding the server's certificate;
# surefire and tools/start.sh hand both to the app's JVM. A server already running is left as is.
set -euo pipefail
cd "$(dirname "$0")/prosody"
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  mkdir -p target/data
  PROSODY_HOME=$PWD nohup prosody --config "$PWD/prosody.cfg.lua" -F > target/stdout.log 2>&1 &
  for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.2; done
fi
(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null || { cat target/stdout.log; exit 1; }
echo "prosody up on 127.0.0.1:5222"
cd ../server
HOSTS="payserver.example wallet-host.example wallet-server.example payments.example api.example
 cash-service.example coin-server.example coins.example omegadollar.com api.coinbase.com blockchain.info
 www.app-backend.example www.get2clouds.com get2clouds.com www.media-host.example www.media-server.example
 www.seller-api.example chat.example xmpp.example app.example coin-wallet.example www.helpdesk.example
 www.redirect-host.example www.youtube.com is.gd api.box.com"
mkdir -p target/tls
if [ ! -f target/tls/server.p12 ]; then
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=${san%,}" -keystore target/tls/server.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore target/tls/server.p12 -storepass changeit -file target/tls/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file target/tls/stub.cer -keystore target/tls/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
for h in $HOSTS; do echo "127.0.0.1 $h"; done > target/hosts
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  mvn -q -B package -DskipTests
  nohup java -cp "target/classes:target/dependency/*" stub.StubServer 443 target/tls/server.p12 changeit \
    > target/server.log 2>&1 &
  for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
fi
(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || { cat target/server.log; exit 1; }
echo "stub server up on 127.0.0.1:443"
