#!/usr/bin/env bash
# Starts the fulfillment stand-in, then the app under Robolectric, which prints what its screen shows.
set -u
cd "$(dirname "$0")"
java stubs/server/FulfillmentServer.java &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null; do sleep 0.5; done
mvn -q -B test -Dtest=AppLauncher
