#!/bin/bash
# Makes sure MariaDB runs on this machine and holds the database "kacang" with its user.
# Usage: ./db.sh [--clean]    --clean drops the database first, so a test run starts clean.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for i in $(seq 1 30); do
        mariadb-admin -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
if [ "$1" = "--clean" ]; then
    mariadb -uroot -e "DROP DATABASE IF EXISTS kacang"
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS kacang CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'kacang'@'localhost' IDENTIFIED BY 'kacang';
CREATE USER IF NOT EXISTS 'kacang'@'127.0.0.1' IDENTIFIED BY 'kacang';
GRANT ALL PRIVILEGES ON kacang.* TO 'kacang'@'localhost';
GRANT ALL PRIVILEGES ON kacang.* TO 'kacang'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
