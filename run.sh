#!/bin/sh
set -e
cd "$(dirname "$0")"
KC=target/wildfly-21.0.2.Final
if [ ! -d $KC ]; then
	for a in org.wildfly:wildfly-dist:21.0.2.Final org.keycloak:keycloak-server-overlay:12.0.4; do
		mvn -q -B dependency:copy -Dartifact=$a:zip -DoutputDirectory=target
	done
	unzip -q target/wildfly-dist-*.zip -d target
	unzip -q -o target/keycloak-server-overlay-*.zip -d $KC
	(cd $KC && bin/jboss-cli.sh --file=bin/keycloak-install.cli && bin/add-user-keycloak.sh -u admin -p admin)
fi
cp target/custom-authenticator-*.jar $KC/standalone/deployments/
exec $KC/bin/standalone.sh "$@"
