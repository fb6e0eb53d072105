#!/usr/bin/env bash
# Installs (if missing) and starts PostgreSQL 15 with PostGIS on loopback, and makes the
# application database: role adf / password adf, database adf with the postgis extension.
# Idempotent; run as root. Port: PGPORT (default 5432).
set -euo pipefail
PGPORT=${PGPORT:-5432}
export DEBIAN_FRONTEND=noninteractive

if ! dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends postgresql-15 postgresql-15-postgis-3 postgresql-15-postgis-3-scripts >/dev/null
fi
pg_lsclusters -h | awk '{print $1"/"$2}' | grep -qx '15/main' || pg_createcluster 15 main -p "$PGPORT" >/dev/null
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start

psql_su() { su postgres -c "psql -p $PGPORT -v ON_ERROR_STOP=1 -qtA $*"; }
for i in $(seq 1 30); do psql_su "-c 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
[ "$(psql_su "-c \"select 1 from pg_roles where rolname='adf'\"")" = 1 ] ||
  psql_su "-c \"create role adf login superuser password 'adf'\""
[ "$(psql_su "-c \"select 1 from pg_database where datname='adf'\"")" = 1 ] ||
  psql_su "-c 'create database adf owner adf'"
psql_su "-d adf -c 'create extension if not exists postgis'"
echo "PostgreSQL with PostGIS: jdbc:postgresql://127.0.0.1:$PGPORT/adf (adf/adf)"
