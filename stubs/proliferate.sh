#!/bin/sh
# Stand-in for the installation's replication script, which spreads a file to the other devices.
# It only records the file it was asked to spread, one line in proliferate.log beside it.
if [ "$1" != "-f" ] || [ -z "$2" ]; then
	echo "usage: proliferate.sh -f FILE" >&2
	exit 1
fi
echo "$2" >> "${0%/*}/proliferate.log"
