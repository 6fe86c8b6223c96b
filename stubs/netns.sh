#!/usr/bin/env bash
# Test network for the device stand-in (not part of the product): two network namespaces joined
# by a veth pair, bf-app (10.250.0.1, where BAPFinder and the tests run) and bf-dev (10.250.0.2,
# where the device stand-in and x11vnc run). Needs root; does nothing when they already exist.
set -e
ip netns list | grep -q '^bf-app' && exit 0
ip netns add bf-app
ip netns add bf-dev
ip link add bf0 type veth peer name bf1
ip link set bf0 netns bf-app
ip link set bf1 netns bf-dev
ip -n bf-app addr add 10.250.0.1/24 brd + dev bf0
ip -n bf-dev addr add 10.250.0.2/24 brd + dev bf1
for ns in bf-app bf-dev; do ip -n $ns link set lo up; done
ip -n bf-app link set bf0 up
ip -n bf-dev link set bf1 up
