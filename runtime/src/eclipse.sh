#!/bin/sh
# usage: eclipse.sh [-application ID] [more arguments]; environment: DATA the workspace folder, JAVA the java binary,
# JAVA_OPTS. Starts through org.eclipse.equinox.launcher, so the JVM exits with the application's result.
here=$(cd "$(dirname "$0")" && pwd)
exec "${JAVA:-java}" ${JAVA_OPTS} -Dosgi.framework="file:$here/plugins/org.eclipse.osgi.jar" \
  -jar "$here/plugins/org.eclipse.equinox.launcher.jar" \
  -install "$here" -configuration "$here/configuration" \
  -data "${DATA:-$here/workspace}" -consoleLog "$@"
