#!/usr/bin/env bash
# Starts the app the way its host runs it: the local backend with the seed data (reset), then Robolectric runs
# MyApplication and the launcher SplashScreenActivity, logs in with the given seeded user and prints every screen
# the app reaches. Usage: bash start.sh [username] [password]   (default: alice password1; try admin)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
bash stubs/parse-server/backend.sh start
trap 'bash stubs/parse-server/backend.sh stop' EXIT
mkdir -p target
mvn -B test -Dtest=AppLauncher -Dlauncher.user="${1:-alice}" -Dlauncher.password="${2:-password1}" > target/start.log 2>&1 \
  || { tail -40 target/start.log; exit 1; }
sed -n 's/^@@ //p' target/start.log
