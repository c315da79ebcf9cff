#!/usr/bin/env bash
# Local backend for the Tickets app: PostgreSQL + parse-server (index.js) + seed data (seed.js).
# Usage: backend.sh start | stop | seed      Env: PARSE_PORT (1337), PARSE_DB (tickets), PARSE_MASTER_KEY.
set -euo pipefail
cd "$(dirname "$0")"
export PARSE_PORT=${PARSE_PORT:-1337} PARSE_DB=${PARSE_DB:-tickets} PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-localMasterKey}
URL="http://127.0.0.1:$PARSE_PORT/parse"

pg() { runuser -u postgres -- psql -qtAc "$1"; }
healthy() { node -e "fetch('$URL/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }

start_pg() {
  if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  fi
  local ver; ver=$(ls /usr/lib/postgresql | sort -V | tail -1)
  [ -d "/etc/postgresql/$ver/main" ] || pg_createcluster "$ver" main
  if ! pg_lsclusters -h | awk -v v="$ver" '$1 == v && $2 == "main" && $4 == "online"' | grep -q .; then
    pg_ctlcluster "$ver" main start && echo "$ver" > .pg-started
  fi
  [ "$(pg "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" = 1 ] || pg "CREATE ROLE parse LOGIN PASSWORD 'parse'"
  [ "$(pg "SELECT 1 FROM pg_database WHERE datname = '$PARSE_DB'")" = 1 ] || pg "CREATE DATABASE \"$PARSE_DB\" OWNER parse"
}

start() {
  start_pg
  [ -d node_modules/parse-server ] || npm ci --no-audit --no-fund --loglevel=error
  if healthy; then
    echo "parse-server already running at $URL"
  else
    nohup node index.js > server.log 2>&1 &
    echo $! > server.pid
    for _ in $(seq 120); do healthy && break; kill -0 "$(cat server.pid)" 2>/dev/null || break; sleep 0.5; done
    healthy || { echo "parse-server failed to start; see $(pwd)/server.log" >&2; tail -20 server.log >&2; exit 1; }
    echo "parse-server running at $URL (pid $(cat server.pid), log $(pwd)/server.log)"
  fi
  node seed.js
}

stop() {
  if [ -f server.pid ]; then
    local pid; pid=$(cat server.pid)
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f server.pid
    echo "parse-server stopped"
  fi
  if [ -f .pg-started ]; then
    pg_ctlcluster "$(cat .pg-started)" main stop || true
    rm -f .pg-started
    echo "PostgreSQL stopped"
  fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  seed) node seed.js ;;
  *) echo "usage: $0 start|stop|seed" >&2; exit 2 ;;
esac
