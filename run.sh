#!/usr/bin/env bash
# Start command of 笔迹: starts the update server stand-in (stubs/update-server.sh) on 127.0.0.1,
# runs the launcher Activity in its host, Robolectric, pointed at it, prints the screen, stops it.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
bash stubs/update-server.sh "$PORT" > target/update-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Dbiji.update.base="http://127.0.0.1:$PORT/" \
  -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/cp.txt)" bj.biji.app.AppRun
