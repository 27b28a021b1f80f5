#!/usr/bin/env bash
# Installs what is missing and starts, on 127.0.0.1, every server the service talks to:
# Redis and MariaDB (Debian's packages; database, user and schema), the Kafka broker
# (org.apache.kafka:kafka_2.13, one KRaft node on 9092), GreenMail's standalone SMTP server (3025,
# IMAP on 3143) and stubs/http_stub.py (18080). A server that already answers is left as it is.
# Returns when each answers. Data, logs and the platform stand-in's files go to .services/.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
SVC=$ROOT/.services
mkdir -p "$SVC"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # port name
    for _ in $(seq 1 120); do answers "$1" && return 0; sleep 1; done
    echo "$2 does not answer on port $1; see $SVC/$2.log" >&2; exit 1
}
start() { # name command...
    local name=$1; shift
    nohup setsid "$@" > "$SVC/$name.log" 2>&1 < /dev/null &
}

if ! command -v redis-server > /dev/null || ! command -v mariadbd > /dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server > /dev/null
fi

if ! answers 6379; then
    start redis redis-server --bind 127.0.0.1 --port 6379 --save "" --appendonly no
fi
if ! answers 3306; then
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql > "$SVC/mariadb-install.log"
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start mariadb mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306
fi

# The broker and GreenMail come from Maven Central, as listed in stubs/pom.xml.
mvn -B -q -f "$ROOT/stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$SVC/classpath.txt" > "$SVC/mvn.log"
GREENMAIL=$(tr ':' '\n' < "$SVC/classpath.txt" | grep greenmail-standalone)
KAFKA_CP=$(tr ':' '\n' < "$SVC/classpath.txt" | grep -v greenmail-standalone | paste -sd:)

if ! answers 9092; then
    rm -rf "$SVC/kafka"
    mkdir -p "$SVC/kafka"
    cat > "$SVC/kafka/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$SVC/kafka/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    java -cp "$KAFKA_CP" kafka.tools.StorageTool format -t "$(java -cp "$KAFKA_CP" kafka.tools.StorageTool random-uuid)" \
        -c "$SVC/kafka/server.properties" > "$SVC/kafka-format.log"
    start kafka java -Xmx512m -cp "$KAFKA_CP" kafka.Kafka "$SVC/kafka/server.properties"
fi
if ! answers 3025; then
    start greenmail java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.auth.disabled \
        -Dgreenmail.hostname=127.0.0.1 -jar "$GREENMAIL"
fi
if ! answers 18080; then
    start http_stub python3 "$ROOT/stubs/http_stub.py" 18080 "$SVC/http"
fi

wait_for 6379 redis
wait_for 3306 mariadb
for _ in $(seq 1 60); do mysqladmin -uroot ping > /dev/null 2>&1 && break; sleep 1; done
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS kafka2guangxi DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'kafka2guangxi'@'127.0.0.1' IDENTIFIED BY 'kafka2guangxi';
CREATE USER IF NOT EXISTS 'kafka2guangxi'@'localhost' IDENTIFIED BY 'kafka2guangxi';
GRANT ALL ON kafka2guangxi.* TO 'kafka2guangxi'@'127.0.0.1';
GRANT ALL ON kafka2guangxi.* TO 'kafka2guangxi'@'localhost';
SQL
mysql -uroot kafka2guangxi < "$ROOT/src/main/resources/schema.sql"
wait_for 9092 kafka
wait_for 3025 greenmail
wait_for 18080 http_stub
echo "services answer: redis 6379, mariadb 3306, kafka 9092, smtp 3025 (imap 3143), http stand-in 18080"
