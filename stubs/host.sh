#!/usr/bin/env bash
# Starts the host stand-in (org.knime.core.node.Host, standing in for KNIME Analytics Platform) with the
# plug-in and the Eclipse runtime on the JVM's own class path, after building both.
# Usage: stubs/host.sh describe|dialog|execute <Factory> [settings file] [input] [name=value ...]
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
log=$(mktemp)
(cd "$root" && mvn -q -B -f stubs/pom.xml install -DskipTests \
	&& mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt) >"$log" 2>&1 \
	|| { cat "$log" >&2; exit 1; }
rm -f "$log"
exec java -Dalnodex.home="$root" ${ALNODEX_JAVA_OPTS:-} \
	-cp "$root/target/classes:$(cat "$root/target/host-classpath.txt")" org.knime.core.node.Host "$@"
