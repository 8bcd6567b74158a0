#!/usr/bin/env bash
# Starts the replacement back-end server (stubs/server, not part of the app) in the background:
#   stubs/server/start.sh [port]    (default 32021; data and pid file under stubs/server/target/)
set -e
dir=$(cd "$(dirname "$0")" && pwd)
port=${1:-32021}
target="$dir/target"
if [ ! -f "$target/classes/server/Server.class" ] || [ ! -d "$target/lib" ] \
   || [ -n "$(find "$dir/src" "$dir/schema.sql" "$dir/seed.sql" "$dir/calls.sql" "$dir/bills.properties" -newer "$target/classes/server/Server.class" 2>/dev/null)" ]; then
  mvn -q -B -f "$dir/pom.xml" process-classes
fi
pidfile="$target/server-$port.pid"
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
  echo "server already running on port $port (pid $(cat "$pidfile"))"
  exit 0
fi
mkdir -p "$target/data-$port"
nohup java -cp "$target/classes:$target/lib/*" server.Server "$port" "$target/data-$port" > "$target/server-$port.log" 2>&1 &
echo $! > "$pidfile"
i=0
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
  i=$((i + 1))
  if [ $i -gt 100 ] || ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
    echo "server did not start, see $target/server-$port.log" >&2
    exit 1
  fi
  sleep 0.2
done
echo "server listening on 127.0.0.1:$port (pid $(cat "$pidfile"))"
