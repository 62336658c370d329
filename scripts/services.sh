# The services that the tests and the example run against, all on 127.0.0.1: a Cassandra node
# (cassandra.sh) and a PostgreSQL server with the SM schema (postgres.sh). Source this file, then
# call start_services and stop_services.
source "$(dirname "${BASH_SOURCE[0]}")/cassandra.sh"
source "$(dirname "${BASH_SOURCE[0]}")/postgres.sh"

start_services() {
  start_cassandra && start_postgres
}

stop_services() {
  stop_postgres
  stop_cassandra
}
