#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, on BlueCove's emulated Bluetooth stack. Run it twice
# for two phones that can play each other: each run takes the first free phone name (phone1,
# phone2, ...), and each phone keeps its own record store on file under ~/.chess/.
set -e
cd "$(dirname "$0")"
[ -f target/chess.jar ] || mvn -q package -DskipTests
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt)"
# BlueCove's emulator server, the radio that the phones share, unless one runs already.
if ! (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; then
	nohup java -cp "$cp" com.intel.bluetooth.rmi.Server --port 8090 >target/bluetooth-server.log 2>&1 &
	for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null && break; sleep 0.2; done
fi
n=1
while true; do
	exec 9>"target/phone$n.lock"
	flock -n 9 && break
	n=$((n + 1))
done
# MicroEmulator keeps its record stores under the home folder: each phone has its own.
exec java -Duser.home="$HOME/.chess/phone$n" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=8090 \
	-cp "target/chess.jar:$cp" org.microemu.app.Main --rms file --appclassloader system "$@" NET_Lizard
