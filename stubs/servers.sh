#!/usr/bin/env bash
# Starts (or with "stop", stops) this machine's servers from Debian, configured from stubs/ with
# their data under target/: nginx with libnginx-mod-rtmp (RTMP on 1935, stat page on 127.0.0.1:18080),
# and prosody for the chat (stubs/prosody.sh).
# A server this script started earlier (for example in another network namespace) is stopped first.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p $t/nginx/rec $t/nginx/tmp
if [ -f $t/nginx/nginx.pid ]; then
  kill "$(cat $t/nginx/nginx.pid)" 2>/dev/null || true
  for i in $(seq 50); do [ -f $t/nginx/nginx.pid ] || break; sleep 0.1; done
  rm -f $t/nginx/nginx.pid
fi
bash stubs/prosody.sh "${1:-start}"
[ "${1:-start}" = stop ] && exit 0
sed "s|TARGET|$t|g" stubs/nginx.conf > $t/nginx/nginx.conf
nginx -e $t/nginx/error.log -c $t/nginx/nginx.conf
