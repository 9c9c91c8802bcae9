#!/usr/bin/env bash
# Stand-in build: compiles the native engine stand-in (uuMeeting.c, linked with Debian's librtmp)
# into libuuMeeting.so, makes the empty libAudioEngine.so and libVideoEngine.so, and links the
# machine's librtmp.so beside them, so that VideoJni's four System.loadLibrary calls find all of
# them in one folder. Usage: build.sh OUT_DIR JAVA_HOME
set -euo pipefail
out=$1
jdk=$2
here=$(cd "$(dirname "$0")" && pwd)
libdir=/usr/lib/$(gcc -print-multiarch)
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libuuMeeting.so" "$here/uuMeeting.c" -lrtmp -lpthread
for lib in AudioEngine VideoEngine; do
  gcc -shared -fPIC -o "$out/lib$lib.so" -x c /dev/null
done
ln -sf "$libdir/librtmp.so" "$out/librtmp.so"
