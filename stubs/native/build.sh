#!/bin/sh
# Builds the native stand-ins (see the comment at the top of each .c file) into library packs:
#   build.sh OUTDIR  ->  OUTDIR/lib_modpdfium.zip, OUTDIR/lib_k2render.zip and OUTDIR/lib_sane.zip
# (lib_sane holds an empty lib/libsanejni.so: the SANE calls are answered by the test shadow
# src/test/java/com/torrofen/printhand/shadows/ShadowSaneNative.java)
# Each zip holds the libraries the Java side loads from the pack's folder.
set -e
OUT=$(cd "${1:?usage: build.sh OUTDIR}" && pwd)
SRC=$(cd "$(dirname "$0")" && pwd)
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
W=$(mktemp -d)
CFLAGS="-shared -fPIC -O2 -I$JH/include -I$JH/include/linux"
mkdir -p "$W/pdfium" "$W/k2" "$W/sane/lib"
echo "" > "$W/empty.c"
for lib in libc++_shared libmodpng libmodft2 libmodpdfium; do
  cc $CFLAGS -o "$W/pdfium/$lib.so" "$W/empty.c"
done
cc $CFLAGS -o "$W/sane/lib/libsanejni.so" "$W/empty.c"
cc $CFLAGS -o "$W/pdfium/libmodpdfiumJNI.so" "$SRC/modpdfium_jni.c"
cc $CFLAGS -pthread -o "$W/k2/libk2renderJNI.so" "$SRC/k2render_jni.c"
(cd "$W/pdfium" && rm -f "$OUT/lib_modpdfium.zip" && zip -q "$OUT/lib_modpdfium.zip" *.so)
(cd "$W/k2" && rm -f "$OUT/lib_k2render.zip" && zip -q "$OUT/lib_k2render.zip" *.so)
(cd "$W/sane" && rm -f "$OUT/lib_sane.zip" && zip -q "$OUT/lib_sane.zip" lib/libsanejni.so)
rm -rf "$W"
