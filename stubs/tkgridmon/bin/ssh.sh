#!/bin/sh
# Stand-in for ssh and the grid install's ssh.sh (the hop to a node); not part of the product.
# Every host is this machine: it drops the host argument and runs the rest here with sh -c, as a
# remote shell would run the joined arguments.
shift
exec sh -c "$*"
