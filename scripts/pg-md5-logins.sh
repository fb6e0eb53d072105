#!/usr/bin/env bash
# Lets members of the role geodb_md5 log in with md5 passwords on 127.0.0.1 (the GaussDB
# driver, which the geodatabase tests run against this PostgreSQL, refuses SCRAM).
# Idempotent; run as root after db.sh. Port: PGPORT (default 5432).
set -euo pipefail
PGPORT=${PGPORT:-5432}
psql_su() { su postgres -c "psql -p $PGPORT -v ON_ERROR_STOP=1 -qtA $*"; }
[ "$(psql_su "-c \"select 1 from pg_roles where rolname='geodb_md5'\"")" = 1 ] ||
  psql_su "-c 'create role geodb_md5 nologin'"
HBA=$(psql_su "-c 'show hba_file'")
if ! grep -q '+geodb_md5' "$HBA"; then
  sed -i '0,/^host/s//host    all             +geodb_md5      127.0.0.1\/32            md5\n&/' "$HBA"
  psql_su "-c 'select pg_reload_conf()'" >/dev/null
fi
