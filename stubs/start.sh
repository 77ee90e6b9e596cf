#!/usr/bin/env bash
# The start: starts the servers (stubs/servers.sh), builds, starts the REST stand-in, launches
# FirstRun inside Robolectric (this app's host here) and writes a picture of the screen to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/servers.sh
mvn -q -B -DskipTests test-compile exec:exec@start
