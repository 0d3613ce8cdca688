#!/usr/bin/env bash
# Builds the game and starts it in the MicroEmulator window (a display is needed, e.g. Xvfb),
# with the score server stand-in beside it on port ${SCORE_PORT:-8765}.
set -e
cd "$(dirname "$0")"
port=${SCORE_PORT:-8765}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:emulator:$(cat target/cp.txt)" \
	org.microemu.app.Main --usesystemclassloader --device phone/device.xml WRAPPER
