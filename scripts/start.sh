#!/usr/bin/env bash
# Starts the program: services first (PostgreSQL with PostGIS, ...), then the jar,
# built first. Extra arguments go to the program (--server.port=9090, ...).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q -DskipTests package
mkdir -p attachment
JVM_ARGS=$(mvn -B -q -N help:evaluate -Dexpression=adf.jvm.args -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
exec java $JVM_ARGS -jar 001_api/target/adf.jar "$@"
