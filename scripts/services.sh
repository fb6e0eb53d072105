#!/usr/bin/env bash
# Installs (where missing) and starts what the program and its tests need on this machine.
# Idempotent; run as root.
set -euo pipefail
cd "$(dirname "$0")"
bash db.sh
bash pg-md5-logins.sh
bash gdal-jni.sh
bash fs-servers.sh
