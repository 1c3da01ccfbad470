#!/bin/sh
# Builds the ten native libraries that H264Activity loads into one folder ($1), with the JNI headers of $2.
# crc16 is the project's own code (src/main/c); the others are stand-ins from this folder (see README).
set -e
out="$1"; jni="$2"; here="$(dirname "$0")"; root="$here/../.."
mkdir -p "$out"
cc="gcc -shared -fPIC -O2 -Wall -I$jni -I$jni/linux"
for lib in avutil-54 swscale-3 swresample-1 avcodec-56 avformat-56 avfilter-5 gnustl_shared live555; do
  $cc -o "$out/lib$lib.so" "$here/empty.c"
done
$cc -o "$out/libmain.so" "$here/main.c"
$cc -o "$out/libcrc16.so" "$root/src/main/c/crc16.c"
