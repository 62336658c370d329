#!/usr/bin/env bash
# Builds the project and runs every test, against a PostgreSQL started for the run.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/postgres.sh
trap stop_postgres EXIT
start_postgres
# This process is the non-branch instance 1 of asminstance.
export ASM_INSTANCE_ID=1
export ASM_IS_BRANCH=false
mvn -B verify
