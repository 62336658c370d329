#!/usr/bin/env bash
# Runs the example (examples/BackendExample.java) against a Cassandra node and a PostgreSQL server
# that it starts for it, as scripts/test.sh does, and stops them when it ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/example-classpath.txt
source scripts/services.sh
trap stop_services EXIT
start_services
export ASM_INSTANCE_ID=1
export ASM_IS_BRANCH=false
java -cp "target/classes:$(cat target/example-classpath.txt)" examples/BackendExample.java
