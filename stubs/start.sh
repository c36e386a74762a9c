#!/usr/bin/env bash
# Stand-in server: builds the plugin, puts its jar into run/plugins/ and starts the stand-in server,
# which reads its console from standard input (add --folia to run it as Folia).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests < /dev/null >&2
mkdir -p run/plugins
cp plugin/target/SKCombat.jar run/plugins/
cd run
exec java -jar ../stubs/target/standin-server.jar "$@"
