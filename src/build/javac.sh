#!/bin/bash
# Quick compile check of the app (what Maven's compile does), into a private folder. First, once and after res edits:
#   mvn -q -B -o -DbuildDir=DIR generate-sources dependency:build-classpath -Dmdep.outputFile=DIR/cp.txt
# then: BUILD=DIR src/build/javac.sh OUTDIR      (BUILD defaults to target)
B="$(cd "$(dirname "$0")/../.." && pwd)"; T="${BUILD:-$B/target}"; O="${1:-/tmp/javac-out}"; rm -rf "$O"; mkdir -p "$O"
find "$B/src/main/java" "$B/stubs/ads" "$T/generated-sources/r" -name '*.java' \
  | grep -vE '/src/main/java/(app/ads|app/auth|app/view|src/app/db3|work/request)/|/app/db/SqlStatement.java' > "$O/files"
javac -nowarn -Xmaxerrs 10000 -encoding UTF-8 --release 17 -d "$O" -cp "$T/classes:$(cat "$T/cp.txt")" @"$O/files" 2>&1
