#!/usr/bin/env bash
# Starts the stand-in server (not a real Paper server; see README.md) with the built DeathPenalty jar.
# Build first: mvn -B verify (or mvn -B -DskipTests package). Lays run/plugins/, copies the plug-in jar
# there and runs the server in run/, reading console lines from standard input ("stop" ends it).
# Extra JVM options go in JAVA_OPTS, e.g. JAVA_OPTS=-Dstandin.without=Economy bash stubs/start.sh
set -euo pipefail
repo="$(cd "$(dirname "$0")/.." && pwd)"
server="$repo/stubs/target/deathpenalty-stubs-1.0.0-server.jar"
plugin="$(ls "$repo"/001_com/target/DeathPenalty-*.jar 2>/dev/null | head -n 1)"
if [ ! -f "$server" ] || [ -z "$plugin" ]; then
    echo "Build first: mvn -B verify (or mvn -B -DskipTests package)" >&2
    exit 1
fi
mkdir -p "$repo/run/plugins"
rm -f "$repo"/run/plugins/DeathPenalty*.jar
cp "$plugin" "$repo/run/plugins/DeathPenalty.jar"
cd "$repo/run"
exec java ${JAVA_OPTS:-} -Djdk.net.hosts.file="$repo/stubs/hosts" -jar "$server"
