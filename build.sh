#!/bin/bash
# Builds the project and runs its tests on a fresh machine: installs the Debian packages
# the build and the tests need when they are missing, then runs Maven.
set -e
cd "$(dirname "$0")"
need=""
[ -f /usr/share/java/pal-cvs.jar ] || need="$need libpal-java"
[ -f /usr/share/java/igv.jar ] || need="$need igv"
if [ -n "$need" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi
# the disease database tests need MariaDB
bash .ci/mariadb.sh
mvn -B verify "$@"
