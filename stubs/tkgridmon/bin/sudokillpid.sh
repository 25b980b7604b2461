#!/bin/sh
# Stand-in for the grid install's sudokillpid.sh; not part of the product.
# Arguments are "host pid" pairs; every host is this machine. As root it just kills; otherwise it
# kills through sudo when sudo is there (never prompting), else as the current user.
kill=kill
if [ "$(id -u)" != 0 ] && command -v sudo >/dev/null 2>&1; then
  kill="sudo -n kill"
fi
while [ $# -ge 2 ]; do
  $kill "$2"
  shift 2
done
