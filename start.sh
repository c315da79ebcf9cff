#!/usr/bin/env bash
# Starts the app the way its host runs it: the local backend with the seed data (reset), then Robolectric runs
# MyApplication and the launcher SplashScreenActivity, logs in with the given seeded user and prints every screen
# the app reaches. Usage: bash start.sh [username] [password]   (default: alice password1; try admin)
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
bash test.sh -Dtest=AppLauncher -Dlauncher.user="${1:-alice}" -Dlauncher.password="${2:-password1}" > target/start.log 2>&1 \
  || { tail -40 target/start.log; exit 1; }
sed -n 's/^@@ //p' target/start.log
