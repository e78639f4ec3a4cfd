#!/bin/bash
# Starts a program: ./run.sh <main class> [arguments]
# Compiles the modules when needed and runs the class on the project's class path.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
if [ ! -f "$here/001_scripts/target/cp.txt" ]; then
  (cd "$here" && mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt)
fi
main="$1"; shift
exec java -cp "$here/001_scripts/target/classes:$(cat "$here/001_scripts/target/cp.txt")" "$main" "$@"
