#!/usr/bin/env bash
# Builds GDAL's Java natives, /usr/lib/jni/libgdalalljni.so, from Debian's GDAL source against the
# installed libgdal (bookworm: 3.6.2). The Java classes are org.gdal:gdal from Maven Central; every
# native method they declare is in this library. x86_64 and aarch64 (multiarch path from gcc).
# Idempotent: does nothing when the library is there and loads. Run as root; needs the JDK, apt and
# network to Debian's mirrors.
set -euo pipefail
LIB=/usr/lib/jni/libgdalalljni.so
WORK=${WORK:-/tmp/gdal-jni-build}
export DEBIAN_FRONTEND=noninteractive
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}

loads() {
  [ -f "$LIB" ] || return 1
  local d; d=$(mktemp -d)
  echo "class L { public static void main(String[] a) { System.load(\"$LIB\"); } }" > "$d/L.java"
  "$JAVA_HOME/bin/java" "$d/L.java" >/dev/null 2>&1; local rc=$?
  rm -rf "$d"; return $rc
}
if loads; then echo "gdal-jni: $LIB loads"; exit 0; fi

# deb-src entries for the same URIs, suites and keys as the binary ones
if ! grep -rqs '^Types:.*deb-src' /etc/apt/sources.list.d/ /etc/apt/sources.list 2>/dev/null; then
  sed 's/^Types: deb$/Types: deb-src/' /etc/apt/sources.list.d/debian.sources \
    > /etc/apt/sources.list.d/debian-src.sources
fi
apt-cache showsrc gdal 2>/dev/null | grep -q '^Package: gdal' || apt-get update -qq
# libgdal-dev is not installed (it pulls many -dev packages): only its headers are unpacked
apt-get install -y -qq --no-install-recommends libgdal32 gdal-data swig dpkg-dev g++ >/dev/null

MA=$(gcc -print-multiarch)                       # x86_64-linux-gnu / aarch64-linux-gnu
LIBGDAL=$(readlink -f "/usr/lib/$MA/libgdal.so.32")

rm -rf "$WORK"; mkdir -p "$WORK"; cd "$WORK"
apt-get source -qq --download-only gdal >/dev/null 2>&1 || apt-get source -qq --download-only gdal
dpkg-source -x --no-check gdal_*.dsc src >/dev/null
apt-get download -qq libgdal-dev
dpkg-deb -x libgdal-dev_*.deb dev
S=$WORK/src; INC=$WORK/dev/usr/include/gdal

# SWIG wrappers, with the flags of GDAL's swig/java build; the generated Java is not used
( cd "$S/swig/java"
  swig -I"$S/swig/include" -I"$S/swig/include/java" -I"$INC" -java -package org.gdal.gdalconst \
       -outdir "$WORK" -o "$WORK/gdalconst_wrap.c" "$S/swig/include/gdalconst.i"
  for t in gdal ogr osr gnm; do
    swig -I"$S/swig/include" -I"$S/swig/include/java" -I"$INC" -c++ -java -package org.gdal.$t \
         -outdir "$WORK" -o "$WORK/${t}_wrap.cpp" "$S/swig/include/$t.i"
  done ) 2>&1 | grep -v -i warning || true

CF="-O2 -fPIC -fno-strict-aliasing -w -I$INC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
pids=()
for t in gdal ogr osr gnm; do g++ $CF -c ${t}_wrap.cpp -o ${t}_wrap.o & pids+=($!); done
gcc $CF -c gdalconst_wrap.c -o gdalconst_wrap.o & pids+=($!)
for p in "${pids[@]}"; do wait "$p"; done
g++ -shared -o libgdalalljni.so gdal_wrap.o gdalconst_wrap.o ogr_wrap.o osr_wrap.o gnm_wrap.o "$LIBGDAL"

mkdir -p /usr/lib/jni
cp libgdalalljni.so "$LIB"
loads || { echo "gdal-jni: $LIB does not load" >&2; exit 1; }
echo "gdal-jni: built $LIB against $LIBGDAL"
