#!/usr/bin/env bash
# Starts the stand-in server and the app on the Device; type commands on standard input
# (see stubs/device/stubs/device/Phone.java).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test < /dev/null
CP="target/test-classes:target/classes:target/aar/androidx-test-monitor/classes.jar:$(cat target/cp.txt)"
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
	-Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	-Djavax.net.ssl.trustStoreType=PKCS12 -Dfile.encoding=UTF-8 \
	-Dstandin.keystore=target/standin.p12 -Dstandin.root=. -Dstandin.classpath="$CP" \
	-cp "$CP" org.junit.runner.JUnitCore stubs.device.Phone
