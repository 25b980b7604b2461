#!/bin/sh
# Stand-in for the grid install's alterpriority.sh; not part of the product.
# Arguments: a nice value, then "host pid" pairs; every host is this machine, so each pid is
# reniced here to that value.
nice=$1
shift
while [ $# -ge 2 ]; do
  renice --priority "$nice" -p "$2" >/dev/null
  shift 2
done
