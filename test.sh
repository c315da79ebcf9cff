#!/usr/bin/env bash
# Installs what the build needs, starts the local backend (stubs/parse-server), builds the app and
# runs every test against it, then stops the backend. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
bash stubs/parse-server/backend.sh start
trap 'bash stubs/parse-server/backend.sh stop' EXIT
mvn -B test "$@"
