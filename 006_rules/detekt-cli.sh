#!/usr/bin/env bash
# Runs detekt's own CLI (full analysis) with the built rule set jar and detekt-architecture.yml over a
# directory of Kotlin sources, printing the findings. Build first: mvn -B -q -f 006_rules/pom.xml install
# Usage: 006_rules/detekt-cli.sh <source dir> [more detekt options]; exits 2 when it finds something.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$here/pom.xml" -Pcli dependency:build-classpath -DincludeScope=compile \
    -Dmdep.outputFile="$here/target/cli.classpath" >&2
java -cp "$(cat "$here/target/cli.classpath")" dev.detekt.cli.Main --input "$1" \
    --plugins "$here/target/detekt-1.0.0.jar" \
    --config "$here/../007_gradle/src/main/resources/detekt-architecture.yml" \
    --analysis-mode full --jvm-target 17 "${@:2}"
