#!/usr/bin/env bash
# Builds the project and runs every test, against a Cassandra node and a PostgreSQL server that it
# starts for them and stops when it ends (see services.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/services.sh
trap stop_services EXIT
start_services
# This process is the non-branch instance 1 of asminstance.
export ASM_INSTANCE_ID=1
export ASM_IS_BRANCH=false
mvn -B verify
