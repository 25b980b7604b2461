#!/usr/bin/env bash
# Builds the native engine stand-in (see hdepjni.c) into target/libhdepjni.so, against the JNI
# headers of the JDK that builds the project.
set -euo pipefail
cd "$(dirname "$0")"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target
gcc -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o target/libhdepjni.so hdepjni.c -lpthread
