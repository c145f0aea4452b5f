#!/usr/bin/env bash
# Builds the program, starts the stand-ins from stubs/ on this machine (the map server on port
# 7010, the Bluetooth GPS device on BlueCove's emulator, its feed on TCP port 10110) and starts
# the MIDlet in MicroEmulator: in its window, or with --headless without one.
# Add --serial to use the serial port stand-in (comm:at5) instead of Bluetooth; any -Dname=value
# (an edition flag, see the README) is handed on to the MIDlet.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
HOST=org.microemu.app.Main
FLAGS=()
for arg in "$@"; do
    case "$arg" in
        --headless) HOST=org.microemu.app.Headless; FLAGS+=(-Djava.awt.headless=true) ;;
        --serial) FLAGS+=(-Dmicroedition.commports=at5) ;;
        -D*) FLAGS+=("$arg") ;;
    esac
done
java -cp "$CP" mapserver.MapServerStub 7010 stubs/mapserver/mapdata.txt &
SERVER=$!
java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.emu.rmiRegistryPort=8091 \
    -Dgps.port=10110 gps.GpsStandIn &
GPS=$!
trap 'kill $SERVER $GPS 2>/dev/null' EXIT
sleep 2
java -cp "$CP" "${FLAGS[@]}" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8091 \
    -Dmicroedition.location.version=1.0 -Dserver.url=socket://127.0.0.1:7010 -Duser.home="$PWD/target/home" \
    "$HOST" --rms file --quit --appclassloader system unnamed.MainApp
