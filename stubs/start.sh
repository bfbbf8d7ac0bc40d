#!/usr/bin/env bash
# Starts the program: the services, the stand-in game servers (in the background) and the
# stand-in host running com.group.MainServer. Ctrl-C stops the host, which calls onStop.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/services.sh
mvn -B -ntp -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
JAVA_OPTS=(-Dfile.encoding=UTF-8 -Dgame.server.host=127.0.0.1)
java "${JAVA_OPTS[@]}" -cp "$CP" gameserver.GameServers &
GAME_SERVERS=$!
trap 'kill $GAME_SERVERS 2>/dev/null || true' EXIT
java "${JAVA_OPTS[@]}" -cp "$CP" com.taurus.core.routes.Launcher com.group.MainServer
