#!/bin/bash
# Starts the stand-in for the app's server and the map tile hosts (AppServer.java), for local runs
# and tests; not part of the app. Usage: start.sh <folder> [port, default 443] [pid]
# With a pid (the test build's), the stand-in stops when that process ends.
# Into <folder> it puts (once) a self-signed certificate in server.p12 (key) and trust.p12 /
# server.pem (certificate only), a hosts file mapping the app's host names to 127.0.0.1, then
# server.log, server.pid and uploads/. The app's JVM then needs:
#   -Djdk.net.hosts.file=<folder>/hosts -Djavax.net.ssl.trustStore=<folder>/trust.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -e
[ -n "$1" ] || { echo "usage: $0 <folder> [port]" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
PORT=${2:-443}
PASS=changeit
NAMES="app-server.example a.tile.openstreetmap.org b.tile.openstreetmap.org c.tile.openstreetmap.org tiles.virtualearth.net localhost"

if [ -f "$DIR/server.pid" ] && kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
    echo "stand-in already running, pid $(cat "$DIR/server.pid")"
    exit 0
fi

if [ ! -f "$DIR/server.p12" ]; then
    SAN=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
    keytool -genkeypair -alias app-server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=app-server.example" -ext "SAN=$SAN" \
        -storetype PKCS12 -keystore "$DIR/server.p12" -storepass $PASS -keypass $PASS
    keytool -exportcert -rfc -alias app-server -keystore "$DIR/server.p12" -storepass $PASS -file "$DIR/server.pem"
    rm -f "$DIR/trust.p12"
    keytool -importcert -noprompt -alias app-server -file "$DIR/server.pem" \
        -storetype PKCS12 -keystore "$DIR/trust.p12" -storepass $PASS
fi
echo "127.0.0.1 $NAMES" > "$DIR/hosts"

java "$HERE/AppServer.java" "$PORT" "$DIR/server.p12" $PASS "$HERE/data.json" "$DIR/uploads" > "$DIR/server.log" 2>&1 &
echo $! > "$DIR/server.pid"

# wait until it accepts connections (the source launcher compiles first; the server logs
# "listening on" once bound, so another process on the port is not mistaken for it)
i=0
until grep -q '^listening on' "$DIR/server.log" && (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do
    if ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null || [ $i -ge 120 ]; then
        echo "stand-in did not start, see $DIR/server.log:" >&2
        cat "$DIR/server.log" >&2
        exit 1
    fi
    i=$((i + 1))
    sleep 0.5
done
if [ -n "${3:-}" ]; then
    (while kill -0 "$3" 2>/dev/null; do sleep 1; done; "$HERE/stop.sh" "$DIR") >/dev/null 2>&1 &
fi
echo "stand-in listening on https://127.0.0.1:$PORT, pid $(cat "$DIR/server.pid"), log $DIR/server.log"
