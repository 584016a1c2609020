#!/usr/bin/env bash
# Starts the app under Robolectric: bash start.sh [-d STEPS] [URL] [FILE...]
# The files go on the SD card first, the URL is handed to UpActivity as its intent's data, and STEPS are what a person
# does then ("type:alice;pattern:0,1,2,5,8;tap:Register"). It saves the screen to target/screen.png and prints the
# texts on it. The phone's data, its SD card and the backend's users stay in target/ from one start to the next.
set -eu
cd "$(dirname "$0")"
steps=""
if [ "${1:-}" = "-d" ]; then steps="$2"; shift 2; fi
url="${1:-}"
[ $# -gt 0 ] && shift
files=""
for f in "$@"; do files="$files$(realpath "$f"),"; done
mvn -B -q test -Dmaven.test.redirectTestOutputToFile=false -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
	-Dup.url="$url" -Dup.files="$files" -Dup.do="$steps"
