#!/usr/bin/env bash
# Helper script of the stand-in setup (not a stand-in): it installs and runs the real MariaDB for the MySQL tests.
# Installs (when missing) and starts a local MariaDB server, then creates the database and user that the
# MySQL tests and the README's MySQL example use: database deathpenalty, user deathpenalty/deathpenalty.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS deathpenalty;
CREATE USER IF NOT EXISTS 'deathpenalty'@'localhost' IDENTIFIED BY 'deathpenalty';
CREATE USER IF NOT EXISTS 'deathpenalty'@'127.0.0.1' IDENTIFIED BY 'deathpenalty';
GRANT ALL PRIVILEGES ON deathpenalty.* TO 'deathpenalty'@'localhost';
GRANT ALL PRIVILEGES ON deathpenalty.* TO 'deathpenalty'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is up on 127.0.0.1:3306 (database deathpenalty, user deathpenalty)"
