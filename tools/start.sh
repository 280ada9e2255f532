#!/usr/bin/env bash
# Starts the app under Robolectric from a clean checkout: App, then the launcher Activity. It
# prints the texts of the home screen and writes a PNG of it to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile exec:exec@start
