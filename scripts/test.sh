#!/usr/bin/env bash
# Builds the project and runs every test, against a Cassandra node that it starts for them and
# stops when it ends (see cassandra.sh for its settings).
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/cassandra.sh
trap stop_cassandra EXIT
start_cassandra
mvn -B verify
