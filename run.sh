#!/usr/bin/env bash
# ./run.sh: builds and starts Keycloak with the plug-in; ./run.sh test: builds and runs all tests (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-12.0.4
JAR=sa-cloud-account-keycloak-federation-12.0.4.jar

# Unpacks Keycloak once, with the plug-in's XA datasource and an admin user; deploys the jar.
prepare() {
    if [ ! -f "$KC/.prepared" ]; then
        rm -rf "$KC"
        mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-server-dist:12.0.4:tar.gz -DoutputDirectory=target
        tar xzf target/keycloak-server-dist-12.0.4.tar.gz -C target
        "$KC/bin/jboss-cli.sh" --commands='embed-server,xa-data-source add --name=SaUsersDS
            --jndi-name=java:jboss/datasources/SaUsersDS --driver-name=h2 --user-name=sa --password=sa
            --xa-datasource-properties={"URL"=>"jdbc:h2:${jboss.server.data.dir}/sa-users;AUTO_SERVER=TRUE"},stop-embedded-server'
        "$KC/bin/add-user-keycloak.sh" -u admin -p admin
        touch "$KC/.prepared"
    fi
    cp "target/$JAR" "$KC/standalone/deployments/"
}

if [ "${1:-}" != test ]; then
    mvn -B -q package -DskipTests
    prepare
    exec "$KC/bin/standalone.sh" -b 127.0.0.1
fi

mvn -B package
prepare
rm -f target/keycloak.pid
JBOSS_PIDFILE="$PWD/target/keycloak.pid" LAUNCH_JBOSS_IN_BACKGROUND=1 \
    "$KC/bin/standalone.sh" -b 127.0.0.1 > target/keycloak.log 2>&1 &
trap 'kill "$(cat target/keycloak.pid)" 2>/dev/null || true; wait' EXIT
for i in $(seq 300); do
    grep -q 'WFLYSRV0025' target/keycloak.log && break
    if grep -q 'WFLYSRV0026' target/keycloak.log || [ "$i" = 300 ]; then
        tail -n 100 target/keycloak.log
        echo "Keycloak did not start cleanly; its log is target/keycloak.log"
        exit 1
    fi
    sleep 1
done
mvn -B failsafe:integration-test failsafe:verify
