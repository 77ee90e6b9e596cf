#!/usr/bin/env bash
# Starts (or with "stop", stops) this machine's XMPP server for the chat: Debian's prosody with
# stubs/prosody.cfg.lua, data under target/prosody, waiting until it listens on 5222. A prosody this
# script started earlier (for example in another network namespace) is stopped first.
# "register USER HOST PASSWORD" makes a chat account (the REST stand-in's hook, -Dbackend.xmpp.register).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target/prosody
export PROSODY_DIR=$t
if [ "${1:-start}" = register ]; then
  exec prosodyctl --config stubs/prosody.cfg.lua register "${@:2}"
fi
if [ -f $t/prosody.pid ]; then
  kill "$(cat $t/prosody.pid)" 2>/dev/null || true
  for i in $(seq 50); do [ -f $t/prosody.pid ] || break; sleep 0.1; done
  rm -f $t/prosody.pid
fi
[ "${1:-start}" = stop ] && exit 0
# A new server starts with no accounts; the publisher's domain keeps its accounts in the folder of "localhost".
rm -rf $t/data $t/prosody.log
mkdir -p $t/data/localhost
ln -s localhost "$t/data/xmpp%2eserver%2eexample"
# prosody reads PEM: the build's certificate and key (build-android.sh, run first on a clean tree), converted
[ -f target/tls/server.p12 ] || mvn -q -B generate-sources
openssl pkcs12 -in target/tls/server.p12 -passin pass:changeit -nokeys -out target/tls/server.pem 2>/dev/null
openssl pkcs12 -in target/tls/server.p12 -passin pass:changeit -nocerts -nodes -out target/tls/server.key 2>/dev/null
prosody --config stubs/prosody.cfg.lua -D
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  sleep 0.1
done
echo "prosody is not listening on 5222, see $t/prosody.log" >&2
exit 1
