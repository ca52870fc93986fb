#!/usr/bin/env bash
# Starts the app on the phone stand-in (stubs/host/phone, see README), building it first when a
# source changed. Arguments: --granted, --music DIR, --share FILE.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
stamp=$root/target/start.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$root/pom.xml" "$root/src" "$root/stubs" "$root/build" -newer "$stamp" -print -quit)" ]; then
  mvn -q -B -f "$root/pom.xml" test-compile </dev/null >&2
  touch "$stamp"
fi
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/classpath.txt")" phone.StartKt "$@"
