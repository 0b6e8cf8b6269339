#!/usr/bin/env bash
# Builds the stand-in of the engine's native library: src/main/c/pisdlib.c -> target/native/libpisdlib.so.
# JNI headers come from $JAVA_HOME, or from the JDK that javac on the PATH belongs to.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libpisdlib.so src/main/c/pisdlib.c

