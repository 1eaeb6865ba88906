#!/usr/bin/env bash
# Builds the host stand-in and the plug-in and runs all tests on the stand-in desktop (stubs/desktop.sh),
# with Azurite installed from npm for the Azure tests.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
(cd stubs/azurite && npm ci --no-audit --no-fund --loglevel=error)
mvn -B -q -f stubs/pom.xml install -DskipTests
exec stubs/desktop.sh mvn -B test
