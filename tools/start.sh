#!/usr/bin/env bash
# Starts the app under Robolectric from a clean checkout, with the stub servers it talks to: App,
# then the launcher Activity. Arguments are click handlers to tap, screen after screen
# (for example: bash tools/start.sh onWallet onOnline), "id=text" to type into a field, "id@position" to choose in a list,
# "menu@position" in the menu shown, "row@position" in the screen's list, "pick=file" to return a file from the picker the screen started, and
# "register=number" to register the own number first (for example register=5551234567), and
# "push=key:value;key:value" to deliver a push message as Google Play services does. It prints the texts of the last screen and
# writes a PNG of it to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-servers.sh
taps=$(IFS=,; echo "$*")
mvn -q -B test-compile exec:exec@start -Dtaps="$taps"
