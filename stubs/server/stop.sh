#!/bin/bash
# Stops the stand-in for the app's server and the map tile hosts started by start.sh (local runs
# and tests only). Usage: stop.sh <folder>   (the folder given to start.sh)
[ -n "$1" ] || { echo "usage: $0 <folder>" >&2; exit 2; }
PIDFILE="$1/server.pid"
[ -f "$PIDFILE" ] || { echo "no $PIDFILE: not running"; exit 0; }
PID=$(cat "$PIDFILE")
if kill "$PID" 2>/dev/null; then
    i=0
    while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.2; done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
    echo "stand-in stopped, pid $PID"
fi
rm -f "$PIDFILE"
