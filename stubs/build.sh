#!/usr/bin/env bash
# Builds the stand-ins in stubs/ that need building (see the README's "Stand-ins" section).
set -euo pipefail
cd "$(dirname "$0")"
for f in */build.sh; do
  [ -e "$f" ] || continue
  bash "$f"
done
