#!/usr/bin/env bash
# Starts the speech-service stand-in (stubs/speech_server.py) on 127.0.0.1 and opens the app as
# Android's launcher does, under Robolectric (LaunchApp): its status lines are printed and a
# screenshot is written to target/main-screen.png. DORREVIA_KEY (default sk-local) is the key the
# stand-in accepts and the one pasted into the main screen; PORT defaults to 8787.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-8787}"
export DORREVIA_KEY="${DORREVIA_KEY-sk-local}"
export DORREVIA_API_URL="http://127.0.0.1:$PORT/v1"
/usr/bin/python3 stubs/speech_server.py --port "$PORT" --key "${DORREVIA_KEY:-sk-local}" &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v -E '^\[Robolectric\] WARN'
