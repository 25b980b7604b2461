#!/bin/sh
# Stand-in for the grid install's resume.sh; not part of the product.
# Arguments are "host pid" pairs; every host is this machine, so each pid is continued here.
while [ $# -ge 2 ]; do
  kill -CONT "$2"
  shift 2
done
