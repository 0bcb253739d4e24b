#!/usr/bin/env bash
# Leaves this machine ready for the program and its tests, and can be run again: MariaDB and
# RabbitMQ installed and running, the database facturatie with schema.sql, the program compiled,
# and both stand-ins of stubs/ (re)started in the background, logging under target/.
set -euo pipefail
cd "$(dirname "$0")"

if ! dpkg -s mariadb-server rabbitmq-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server rabbitmq-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
rabbitmqctl -q await_startup >/dev/null 2>&1 || service rabbitmq-server start
until mariadb-admin ping >/dev/null 2>&1; do sleep 1; done
rabbitmqctl -q await_startup

mariadb -e "CREATE DATABASE IF NOT EXISTS facturatie;
	CREATE USER IF NOT EXISTS 'facturatie'@'localhost' IDENTIFIED BY 'facturatie';
	GRANT ALL ON facturatie.* TO 'facturatie'@'localhost';"
mariadb facturatie < schema.sql

mkdir -p target
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
pkill -f 'stubs/(InvoicingApi|UuidService).java' || true
# The stand-ins start empty, so the rows that named their old clients and UUIDs go too.
mariadb facturatie -e "DELETE FROM UUIDCache; DELETE FROM LastCheck;"
for stub in InvoicingApi UuidService; do
	nohup java -cp "$(cat target/classpath.txt)" "stubs/$stub.java" > "target/$stub.log" 2>&1 &
done
timeout 120 bash -c 'until curl -sf http://localhost:8000/api/v1/countries >/dev/null; do sleep 1; done'
timeout 120 bash -c 'until rabbitmqctl -q list_consumers | grep -q uuid-manager; do sleep 1; done'
