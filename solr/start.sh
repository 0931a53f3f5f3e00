#!/bin/bash
# Starts Solr 4.10.4 on localhost:8983 with a fresh copy of solr/home; does nothing when a Solr
# already answers there.
set -e
cd "$(dirname "$0")/.."
CORES=http://localhost:8983/solr/admin/cores
if curl -sf "$CORES" > /dev/null; then
    exit 0
fi
for artifact in org.apache.solr:solr:4.10.4:war org.eclipse.jetty:jetty-runner:9.4.53.v20231009 \
        org.slf4j:slf4j-api:1.7.6 org.slf4j:jcl-over-slf4j:1.7.6; do
    mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=$artifact \
        -DoutputDirectory=target/solr -Dmdep.stripVersion=true
done
rm -rf target/solr/home
cp -r solr/home target/solr/home
cd target/solr
nohup java -Dsolr.solr.home=home -jar jetty-runner.jar --host localhost --port 8983 \
    --jar slf4j-api.jar --jar jcl-over-slf4j.jar --path /solr solr.war \
    < /dev/null > solr.log 2>&1 &
echo $! > solr.pid
for i in $(seq 120); do
    if curl -sf "$CORES" > /dev/null; then
        exit 0
    fi
    sleep 1
done
echo "Solr did not start; see target/solr/solr.log" >&2
exit 1
