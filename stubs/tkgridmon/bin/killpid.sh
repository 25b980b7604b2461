#!/bin/sh
# Stand-in for the grid install's killpid.sh; not part of the product.
# Arguments are "host pid" pairs; every host is this machine, so each pid is killed here.
while [ $# -ge 2 ]; do
  kill "$2"
  shift 2
done
