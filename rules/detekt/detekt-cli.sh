#!/usr/bin/env bash
# Runs detekt's own CLI (full analysis) with the built rule set jar and detekt-architecture.yml over a
# directory of Kotlin sources, printing the findings. Build first: mvn -B -q -f rules/detekt/pom.xml install
# Usage: rules/detekt/detekt-cli.sh <source dir> [more detekt options]; exits 2 when it finds something.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$here/pom.xml" -Pcli dependency:build-classpath -DincludeScope=compile \
    -Dmdep.outputFile="$here/target/cli.classpath" >&2
cp="$(cat "$here/target/cli.classpath")"
# the analysed code's class path: kotlin-stdlib and kotlinx-coroutines from this one, then $DETEKT_CLASSPATH
libs="$(tr ':' '\n' <<<"$cp" | grep -E '/(kotlin-stdlib|kotlinx-coroutines-core-jvm)-[0-9][^/]*\.jar$' | paste -sd:)"
java -cp "$cp" dev.detekt.cli.Main --input "$1" --classpath "$libs${DETEKT_CLASSPATH:+:$DETEKT_CLASSPATH}" \
    --plugins "$here/target/detekt-1.0.0.jar" \
    --config "$here/../gradle/src/main/resources/detekt-architecture.yml" \
    --analysis-mode full --jvm-target 17 "${@:2}"
