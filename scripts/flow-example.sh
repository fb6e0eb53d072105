#!/usr/bin/env bash
# The workflow part's example (README, "Workflow example"): builds the program as start.sh does and
# runs FlowExample (001_api/src/test/java/com/garralin/adf/gbpm/example) on the program's jar, in
# the program's own context and on its database. The services must be up (scripts/services.sh, which
# start.sh runs). Extra arguments go to the program (--spring.datasource.url=..., ...).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
JVM_ARGS=$(mvn -B -q -N help:evaluate -Dexpression=adf.jvm.args -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
exec java $JVM_ARGS -cp 001_api/target/adf.jar -Dloader.path=001_api/target/test-classes \
    -Dloader.main=com.garralin.adf.gbpm.example.FlowExample org.springframework.boot.loader.PropertiesLauncher "$@"
