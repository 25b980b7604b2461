#!/bin/sh
# Stand-in for the grid install's suspend.sh; not part of the product.
# Arguments are "host pid" pairs; every host is this machine, so each pid is stopped here.
while [ $# -ge 2 ]; do
  kill -STOP "$2"
  shift 2
done
