#!/usr/bin/env bash
# The start: builds the app, starts the stand-in servers of stubs/ as their own process, then launches the app
# under Robolectric from its manifest (TrackerApplication, then the launcher activity) and shows the first screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile
java -cp target/classes standin.server.StandInServer > target/standin/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
sleep 2
echo "Stand-in CRM server: on-premise URL to type in the app's login screen: http://localhost:8380"
mvn -q -B surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
