# PostgreSQL for the tests: a throwaway cluster of Debian's PostgreSQL 15 under target/postgres,
# listening on 127.0.0.1 only. Source this file, then call start_postgres and stop_postgres.
# start_postgres exports the connection settings the code reads: ASM_DB_URL, ASM_DB_USER and
# ASM_DB_PASSWORD.

PG_BIN=/usr/lib/postgresql/15/bin
PG_PORT=${PG_PORT:-15432}
PG_DB=asm
PG_USER=asm
PG_PASSWORD=asm-test
PG_DIR=

# Runs a command as the postgres user when we are root (the server refuses to run as root).
as_pg() {
    if [ "$(id -u)" = 0 ]; then
        runuser -u postgres -- "$@"
    else
        "$@"
    fi
}

start_postgres() {
    if [ ! -x "$PG_BIN/initdb" ]; then
        apt-get update -q
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
    fi
    PG_DIR="$(pwd)/target/postgres"
    rm -rf "$PG_DIR"
    mkdir -p "$PG_DIR"
    if [ "$(id -u)" = 0 ]; then
        chown postgres: "$PG_DIR"
        # A tree the postgres user can't walk into (e.g. a clone under a private directory)
        # gets its cluster in a temporary directory instead.
        if ! as_pg test -w "$PG_DIR"; then
            PG_DIR="$(mktemp -d /tmp/asm-postgres.XXXXXX)"
            chown postgres: "$PG_DIR"
        fi
    fi
    as_pg sh -c "umask 077; printf '%s\n' '$PG_PASSWORD' > '$PG_DIR/pwfile'"
    as_pg "$PG_BIN/initdb" -D "$PG_DIR/data" -U postgres --pwfile="$PG_DIR/pwfile" \
        --auth=scram-sha-256 -E UTF8 --no-locale >"$PG_DIR/initdb.log"
    as_pg "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -l "$PG_DIR/server.log" -w \
        -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -c unix_socket_directories=''" start >/dev/null
    local psql=("$PG_BIN/psql" -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$PG_PORT")
    PGPASSWORD="$PG_PASSWORD" "${psql[@]}" -U postgres -d postgres \
        -c "CREATE ROLE $PG_USER LOGIN PASSWORD '$PG_PASSWORD'" \
        -c "CREATE DATABASE $PG_DB OWNER $PG_USER"
    PGPASSWORD="$PG_PASSWORD" "${psql[@]}" -U "$PG_USER" -d "$PG_DB" -f src/main/resources/db/sm-schema.sql
    export ASM_DB_URL="jdbc:postgresql://127.0.0.1:$PG_PORT/$PG_DB"
    export ASM_DB_USER="$PG_USER"
    export ASM_DB_PASSWORD="$PG_PASSWORD"
    echo "PostgreSQL is up on 127.0.0.1:$PG_PORT (data in $PG_DIR)"
}

stop_postgres() {
    if [ -n "$PG_DIR" ] && [ -f "$PG_DIR/data/postmaster.pid" ]; then
        as_pg "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -m fast -w stop >/dev/null || true
    fi
}
