#!/usr/bin/env bash
# Runs the project's tests as root: installs memcached when missing, resolves what Maven
# needs while the network is there, then runs the tests inside the network namespace
# itcomp, where ITComp's own address is 198.51.100.1 and no traffic can leave.
set -u
cd "$(dirname "$0")"
SUREFIRE_VERSION=3.5.4

if ! command -v memcached >/dev/null; then
	apt-get update && apt-get install -y memcached || exit 1
fi

mvn -B -q dependency:go-offline || exit 1
# go-offline misses the JUnit 4 provider, and the plexus-utils that Maven adds to older plugins
for artifact in org.apache.maven.surefire:surefire-junit4:$SUREFIRE_VERSION org.codehaus.plexus:plexus-utils:1.1; do
	mvn -B -q dependency:get -Dartifact=$artifact || exit 1
done

if ! ip netns list | grep -qw itcomp; then
	ip netns add itcomp || exit 1
	ip -n itcomp link set lo up
	ip -n itcomp link add itcomp0 type veth peer name itcomp1
	ip -n itcomp addr add 198.51.100.1/24 dev itcomp0
	ip -n itcomp link set itcomp0 up
	ip -n itcomp link set itcomp1 up
fi

pidfile=$(mktemp)
ip netns exec itcomp memcached -u root -l 127.0.0.1 -p 11211 -d -P "$pidfile" || exit 1
for _ in $(seq 50); do [ -s "$pidfile" ] && break; sleep 0.1; done

ip netns exec itcomp mvn -o -B test -Dmemcached=127.0.0.1:11211
status=$?

kill "$(cat "$pidfile")"
rm -f "$pidfile"
exit $status
