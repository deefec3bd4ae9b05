#!/usr/bin/env bash
# Stand-in build: compiles the native stand-ins (JNI libs + ACN/pdnsd executables) with gcc.
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then JH=$JAVA_HOME
else JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")"); fi
JNI="-I$JH/include -I$JH/include/linux"
CF="-O2 -Wall"
gcc $CF $JNI -shared -fPIC -o "$OUT/libregistry.so" "$SRC/registry.c"
gcc $CF $JNI -shared -fPIC -pthread -o "$OUT/libtun2socks.so" "$SRC/tun2socks.c"
gcc $CF -pthread -o "$OUT/libacn-1.12.0.android.torlelor.org.so" "$SRC/acn.c"
gcc $CF -pthread -o "$OUT/libpdnsd.so" "$SRC/pdnsd.c"
