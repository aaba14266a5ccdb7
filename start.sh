#!/usr/bin/env bash
# The start command: builds if needed, starts the stand-in server, launches the app (Splash) under
# Robolectric and plays the given steps, printing each screen and saving it as a PNG.
#   ./start.sh [--data FILE] [--steps FILE] ["step" ...]
# Steps (one per argument, or one per line of --steps FILE): see README.md.
set -euo pipefail
cd "$(dirname "$0")"
data=""
steps_file=target/start-steps.txt
mkdir -p target
: > "$steps_file.new"
while [ $# -gt 0 ]; do
  case "$1" in
    --data) data=$(realpath "$2"); shift 2 ;;
    --steps) cat "$2" >> "$steps_file.new"; shift 2 ;;
    *) printf '%s\n' "$1" >> "$steps_file.new"; shift ;;
  esac
done
mv "$steps_file.new" "$steps_file"
mvn -q test-compile
mvn -q surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.steps="$PWD/$steps_file" -Dstart.data="$data" -Dstart.shots="$PWD/target/screens"
