#!/usr/bin/env bash
# Stops the replacement back-end server started by stubs/server/start.sh [port] (default 32021).
dir=$(cd "$(dirname "$0")" && pwd)
port=${1:-32021}
pidfile="$dir/target/server-$port.pid"
[ -f "$pidfile" ] || { echo "no server running on port $port"; exit 0; }
pid=$(cat "$pidfile")
if kill "$pid" 2>/dev/null; then
  i=0
  while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
fi
rm -f "$pidfile"
echo "server on port $port stopped"
