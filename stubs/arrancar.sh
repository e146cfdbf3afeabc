#!/usr/bin/env bash
# Starts the checker on the stand-in device (stubs/dispositivo/Arranque.kt) under Robolectric.
# Every argument goes to it, e.g.:
#   bash stubs/arrancar.sh --semilla stubs/ejemplo/semilla.txt --camara target/caras --segundos 60 \
#     --capturas target/pantallas --toque 30:Cocina --toque 36:Ana
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B test-compile surefire:test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false -Darranque="$*"
