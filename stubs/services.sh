#!/usr/bin/env bash
# Installs when missing and starts the services the robot manager talks to: Redis on
# 127.0.0.1:6379 with keyspace notifications on, and MariaDB on 127.0.0.1:3306 with the database
# robot_mgr, the user robot (password robot) and the schema of account. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server >/dev/null
fi

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi
for _ in $(seq 50); do redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break; sleep 0.2; done
redis-cli -h 127.0.0.1 -p 6379 config set notify-keyspace-events KA >/dev/null

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for _ in $(seq 100); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 0.3; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS robot_mgr;
  CREATE USER IF NOT EXISTS 'robot'@'127.0.0.1' IDENTIFIED BY 'robot';
  CREATE USER IF NOT EXISTS 'robot'@'localhost' IDENTIFIED BY 'robot';
  GRANT ALL ON robot_mgr.* TO 'robot'@'127.0.0.1';
  GRANT ALL ON robot_mgr.* TO 'robot'@'localhost';"
mariadb robot_mgr < src/main/resources/account.sql
echo "Redis on 127.0.0.1:6379 and MariaDB on 127.0.0.1:3306 are up."
