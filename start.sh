#!/bin/bash
# The start (as root): builds if needed, brings the drone stand-in up in a network namespace of its
# own (the app binds UDP *:1024 and the drone needs port 1024 too), with the FH camera stand-in beside
# it, then launches the app from its
# launcher intent under Robolectric with device.ip pointing at the drone, printing each screen it
# reaches and writing a PNG of each to target/screens. The namespace goes away at the end.
#   ./start.sh            connect, then ModeActivity -> red car -> video screen (photo, recording) -> back
#   ./start.sh --no-walk  stop on ModeActivity
#   ./start.sh --wifi-off no device network: stays on ConnectingActivity with the retry images
set -e
cd "$(dirname "$0")"
WIFI=on WALK=true
for a in "$@"; do
	case $a in
	--wifi-off) WIFI=off ;;
	--no-walk) WALK=false ;;
	*) echo "usage: $0 [--wifi-off] [--no-walk]"; exit 2 ;;
	esac
done
[ "$(id -u)" = 0 ] || { echo "run as root (ip netns)"; exit 1; }
mkdir -p target
mvn -o -q test-compile > target/start-build.log 2>&1 || mvn -q test-compile
NS=jjdrone
DRONE=
cleanup() {
	if [ -n "$DRONE" ]; then kill "$DRONE" 2>/dev/null; wait "$DRONE" 2>/dev/null || true; fi
	ip netns del $NS 2>/dev/null || true
	ip link del jjh0 2>/dev/null || true
	return 0
}
trap 'rc=$?; cleanup; exit $rc' EXIT
cleanup
ip netns add $NS
ip link add jjh0 type veth peer name jjd0
ip link set jjd0 netns $NS
ip addr add 10.77.0.1/24 dev jjh0
ip link set jjh0 up
ip netns exec $NS ip addr add 10.77.0.2/24 dev jjd0
ip netns exec $NS ip link set jjd0 up
ip netns exec $NS ip link set lo up
mkdir -p target/screens
rm -f target/screens/*.png
if [ $WIFI = on ]; then
	# With Wi-Fi off the phone is on no device network, so no drone answers.
	ip netns exec $NS java -cp target/test-classes standin.Drone --bind 10.77.0.2 --seconds 240 \
		> target/drone.log 2>&1 &
	DRONE=$!
	# The FH camera stand-in beside it (DeviceSearch, Login, VideoPlay reach it through camera.ip).
	ip netns exec $NS timeout 300 java -cp target/test-classes standin.Camera --bind 10.77.0.2 --seconds 240 \
		> target/camera.log 2>&1 &
	CAMERA=$!
	for i in $(seq 100); do grep -q "drone: up" target/drone.log 2>/dev/null && break; sleep 0.2; done
	grep "drone: up" target/drone.log
fi
timeout 300 mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Ddevice.ip=10.77.0.2 -Dcamera.ip=10.77.0.2 \
	-Dstart.wifi=$WIFI -Dstart.walk=$WALK -Dstart.shots=target/screens 2> target/start-err.log \
	| tee target/start.log | grep -a -E "^(start|screen):" || true
if [ $WIFI = on ]; then
	echo "what the drone got (target/drone.log):"
	grep -a -v "0x49 control\|0x4D heartbeat\|0x43 battery" target/drone.log | sed 's/^/  /'
	echo "  ... and $(grep -a -c "0x4D heartbeat" target/drone.log) heartbeat replies," \
		"$(grep -a -c "0x43 battery" target/drone.log) battery asks, $(grep -a -c "0x49 control" target/drone.log) control packets"
	grep -a -m 2 "0x49 control" target/drone.log | sed 's/^/  /' || true
	# reached the mode screen, and on the walk the pictures were shown and it came back
	grep -q "^screen: ModeActivity" target/start.log
	[ $WALK = false ] || grep -q "^start: pictures shown .*(ok)" target/start.log && grep -q "^start: done on ModeActivity" target/start.log
else
	grep -q "^start: retry images shown" target/start.log
fi
