#!/bin/bash
# Runs the server's stand-in (TrakpadServer.java) as a second host of this machine: network
# namespace "trakpad", veth pair, 10.18.25.1/24 here, 10.18.25.2/24 there. Needs root and iproute2.
set -e
ip netns add trakpad
trap 'ip netns del trakpad' EXIT
ip link add trakpad0 type veth peer name trakpad1 netns trakpad
ip addr add 10.18.25.1/24 brd + dev trakpad0
ip link set trakpad0 up
ip -n trakpad addr add 10.18.25.2/24 brd + dev trakpad1
ip -n trakpad link set trakpad1 up
ip netns exec trakpad java "$(dirname "$0")/TrakpadServer.java" "$@"
