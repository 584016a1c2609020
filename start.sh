#!/usr/bin/env bash
# Starts the app under Robolectric: bash start.sh [URL] [FILE...]
# The files go on the SD card first, the URL is handed to UpActivity as its intent's data.
# It saves the screen to target/screen.png and prints the texts on it.
set -eu
cd "$(dirname "$0")"
url="${1:-}"
[ $# -gt 0 ] && shift
files=""
for f in "$@"; do files="$files$(realpath "$f"),"; done
mvn -B -q test -Dmaven.test.redirectTestOutputToFile=false -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dup.url="$url" -Dup.files="$files"
