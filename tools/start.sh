#!/usr/bin/env bash
# Starts the app under Robolectric, its Android host here: WebViewActivity on URL (else on the
# portal stand-in, started on this machine for the run), then hands each MESSAGE (the JSON a page
# posts to MBBBridgeNative.postMessage) to the app in order and prints what the app does.
#   bash tools/start.sh [URL] [MESSAGE ...]
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
portal=""
trap '[ -n "$portal" ] && kill "$portal" 2>/dev/null; rm -rf "$work"' EXIT
url=""
case "${1:-}" in http://*|https://*|file://*) url=$1; shift;; esac
if [ -z "$url" ]; then
  mkdir -p "$work/portal"
  echo '<!doctype html><title>portal</title>' > "$work/portal/index.html"
  java stubs/portal/PortalServer.java 0 "$work/portal" > "$work/portal.log" 2>&1 &
  portal=$!
  for _ in $(seq 100); do grep -q 'listening on' "$work/portal.log" && break; sleep 0.2; done
  url="$(grep -o 'http://[^ ]*' "$work/portal.log" | head -1)index.html"
fi
for m in "$@"; do printf '%s\n' "$m"; done > "$work/messages"
if ! mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhost.url="$url" -Dhost.messages="$work/messages" -Dhost.out="$work/out" > "$work/build.log" 2>&1; then
  cat "$work/build.log"; exit 1
fi
cat "$work/out"
