# Runs a single Cassandra node (org.apache.cassandra:cassandra-all, see cassandra-pom.xml) in its
# own JVM on 127.0.0.1 for the tests. Source this file, then call start_cassandra and
# stop_cassandra. Everything it writes goes under target/cassandra (and the jars into ~/.m2).
#
# Settings (environment, with defaults):
#   CASSANDRA_NATIVE_PORT   CQL port (19042); exported, the code reads it
#   CASSANDRA_CLUSTER_PORT  storage (inter-node) port (17000); exported
#   CASSANDRA_HEAP          the node's -Xms/-Xmx (512m)
#   CASSANDRA_START_TIMEOUT seconds to wait for CQL (180)

export CASSANDRA_NATIVE_PORT="${CASSANDRA_NATIVE_PORT:-19042}"
export CASSANDRA_CLUSTER_PORT="${CASSANDRA_CLUSTER_PORT:-17000}"
CASSANDRA_HEAP="${CASSANDRA_HEAP:-512m}"
CASSANDRA_START_TIMEOUT="${CASSANDRA_START_TIMEOUT:-180}"

CASSANDRA_SCRIPTS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CASSANDRA_WORK_DIR="$(dirname "$CASSANDRA_SCRIPTS_DIR")/target/cassandra"
CASSANDRA_PID_FILE="$CASSANDRA_WORK_DIR/cassandra.pid"

# The --add-exports/--add-opens of Cassandra's own jvm17 options file.
CASSANDRA_JVM17_OPTS=(
  -Djdk.attach.allowAttachSelf=true
  --add-exports java.base/jdk.internal.misc=ALL-UNNAMED
  --add-exports java.base/jdk.internal.ref=ALL-UNNAMED
  --add-exports java.base/sun.nio.ch=ALL-UNNAMED
  --add-exports java.base/java.lang.ref=ALL-UNNAMED
  --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED
  --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
  --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
  --add-exports java.sql/java.sql=ALL-UNNAMED
  --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED
  --add-opens java.base/java.lang=ALL-UNNAMED
  --add-opens java.base/java.lang.module=ALL-UNNAMED
  --add-opens java.base/java.lang.reflect=ALL-UNNAMED
  --add-opens java.base/java.io=ALL-UNNAMED
  --add-opens java.base/java.nio=ALL-UNNAMED
  --add-opens java.base/java.math=ALL-UNNAMED
  --add-opens java.base/java.net=ALL-UNNAMED
  --add-opens java.base/java.util=ALL-UNNAMED
  --add-opens java.base/java.util.concurrent=ALL-UNNAMED
  --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED
  --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
  --add-opens java.base/jdk.internal.ref=ALL-UNNAMED
  --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED
  --add-opens java.base/jdk.internal.math=ALL-UNNAMED
  --add-opens java.base/jdk.internal.module=ALL-UNNAMED
  --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED
  --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED
)

# True when the node answers a CQL OPTIONS request (protocol v4) with SUPPORTED.
_cassandra_accepts_cql() {
  (
    exec 3<>"/dev/tcp/127.0.0.1/$CASSANDRA_NATIVE_PORT" || exit 1
    printf '\x04\x00\x00\x00\x05\x00\x00\x00\x00' >&3
    reply="$(timeout 5 head -c 9 <&3 | od -An -tx1 | tr -d ' \n')"
    [[ $reply == 8400000006* ]]
  ) 2>/dev/null
}

_cassandra_running() {
  [[ -f $CASSANDRA_PID_FILE ]] && kill -0 "$(cat "$CASSANDRA_PID_FILE")" 2>/dev/null
}

_cassandra_log_tail() {
  echo "--- $CASSANDRA_WORK_DIR/logs/system.log (tail) ---" >&2
  tail -n 40 "$CASSANDRA_WORK_DIR/logs/system.log" >&2 2>/dev/null
  echo "--- $CASSANDRA_WORK_DIR/stdout.log (tail) ---" >&2
  tail -n 20 "$CASSANDRA_WORK_DIR/stdout.log" >&2 2>/dev/null
}

start_cassandra() {
  local cp_file="$CASSANDRA_WORK_DIR/classpath.txt" cp jar jars
  if _cassandra_running; then
    echo "cassandra.sh: a node is already running (pid $(cat "$CASSANDRA_PID_FILE"))" >&2
    return 1
  fi
  mkdir -p "$CASSANDRA_WORK_DIR"
  # Resolve the server's jars once; again if one of them left ~/.m2.
  if [[ -s $cp_file ]]; then
    IFS=: read -r -a jars < "$cp_file" || true  # the file has no final newline
    for jar in "${jars[@]}"; do [[ -f $jar ]] || { rm -f "$cp_file"; break; }; done
  fi
  if [[ ! -s $cp_file ]]; then
    echo "cassandra.sh: resolving cassandra-all with Maven" >&2
    mvn -B -q -f "$CASSANDRA_SCRIPTS_DIR/cassandra-pom.xml" dependency:build-classpath \
        -Dmdep.outputFile="$cp_file" || return 1
  fi
  cp="$(cat "$cp_file")"

  # Each start begins from an empty node.
  rm -rf "$CASSANDRA_WORK_DIR/data" "$CASSANDRA_WORK_DIR/logs"
  mkdir -p "$CASSANDRA_WORK_DIR/data" "$CASSANDRA_WORK_DIR/logs"
  echo "cassandra.sh: starting Cassandra on 127.0.0.1, CQL port $CASSANDRA_NATIVE_PORT," \
       "storage port $CASSANDRA_CLUSTER_PORT" >&2
  java -Xms"$CASSANDRA_HEAP" -Xmx"$CASSANDRA_HEAP" -Xss512k \
      "${CASSANDRA_JVM17_OPTS[@]}" \
      -Djava.net.preferIPv4Stack=true \
      -Dcassandra.config="file://$CASSANDRA_SCRIPTS_DIR/cassandra.yaml" \
      -Dlogback.configurationFile="$CASSANDRA_SCRIPTS_DIR/cassandra-logback.xml" \
      -Dcassandra.logdir="$CASSANDRA_WORK_DIR/logs" \
      -Dcassandra.storagedir="$CASSANDRA_WORK_DIR/data" \
      -Dcassandra.native_transport_port="$CASSANDRA_NATIVE_PORT" \
      -Dcassandra.storage_port="$CASSANDRA_CLUSTER_PORT" \
      -Dcassandra.skip_wait_for_gossip_to_settle=0 \
      -Dcassandra.unsafesystem=true \
      -Dcassandra-foreground=yes \
      -cp "$cp" org.apache.cassandra.service.CassandraDaemon \
      > "$CASSANDRA_WORK_DIR/stdout.log" 2>&1 < /dev/null &
  echo $! > "$CASSANDRA_PID_FILE"

  local waited=0
  until _cassandra_accepts_cql; do
    if ! _cassandra_running || (( waited >= CASSANDRA_START_TIMEOUT )); then
      echo "cassandra.sh: Cassandra did not come up within ${waited}s" >&2
      _cassandra_log_tail
      stop_cassandra
      return 1
    fi
    sleep 1
    waited=$((waited + 1))
  done
  echo "cassandra.sh: Cassandra accepts CQL after ${waited}s (pid $(cat "$CASSANDRA_PID_FILE"))" >&2
}

stop_cassandra() {
  local pid i
  [[ -f $CASSANDRA_PID_FILE ]] || return 0
  pid="$(cat "$CASSANDRA_PID_FILE")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for ((i = 0; i < 30; i++)); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 1
    done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$CASSANDRA_PID_FILE"
}
