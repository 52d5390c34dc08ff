#!/usr/bin/env bash
# The start: MainActivity under Robolectric, the Dart side typed on stdin. Usage: bash start.sh [--debuggable] [LAUNCH_URI]
cd "$(dirname "$0")" && exec mvn -q -B test-compile exec:java -Dexec.args="$*"
