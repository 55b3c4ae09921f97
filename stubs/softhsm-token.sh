#!/bin/bash
# Stand-in for a smart card: makes a token in SoftHSM2, a real PKCS#11 module, with one key whose
# self-signed certificate has the non-repudiation key usage.
# Usage: stubs/softhsm-token.sh DIR LABEL PIN SERIAL
# DIR holds softhsm2.conf (point SOFTHSM2_CONF at it) and the tokens; SERIAL is 16 hex digits, and
# SoftHSM2 puts the token at the slot id of its low 31 bits (one ending in 00000000 sits at slot 0).
set -e
mkdir -p "$1/tokens"
dir=$(cd "$1" && pwd)
export SOFTHSM2_CONF="$dir/softhsm2.conf"
echo "directories.tokendir = $dir/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label "$2" --pin "$3" --so-pin "$3" > /dev/null
old=$(softhsm2-util --show-slots | awk -v l="$2" '/Serial number/ {s = $3} $1 == "Label:" && $2 == l {print s}')
LC_ALL=C sed -i "s/$old/$4/" "$dir"/tokens/*/token.object
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = %d\n' $((0x${4: -8} & 0x7fffffff)) > "$dir/$2.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
    -providerArg "$dir/$2.cfg" -storepass "$3" -alias "$2" -keyalg RSA -keysize 2048 \
    -dname "CN=$2" -ext KeyUsage=nonRepudiation
