#!/usr/bin/env bash
# Builds every module and runs all tests (the README's test command).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B verify "$@"
