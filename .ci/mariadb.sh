#!/bin/bash
# Prepares the MariaDB server the disease database tests use (safe to run again):
# installs Debian's mariadb-server when missing, starts it, creates the database `disease` and
# the user disease/disease with all rights on it, and loads the schema.
# Programs then reach it with -Ddisease.db.url=127.0.0.1/disease -Ddisease.db.user=disease -Ddisease.db.password=disease.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS disease CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'disease'@'%' IDENTIFIED BY 'disease';
GRANT ALL PRIVILEGES ON disease.* TO 'disease'@'%';
FLUSH PRIVILEGES;
SQL
mysql -u disease -pdisease -h 127.0.0.1 disease < 001_scripts/src/main/resources/disease/schema.sql
