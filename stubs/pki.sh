#!/usr/bin/env bash
# Stand-in PKI for the stand-in tokens and document server: makes, with the JDK's keytool, in the
# folder it is given (default ~/CABRW/pki):
#   certstore/ca.cer          the root CA (point certStorePath at certstore/)
#   tokens/AvPass/user1.p12   token opened without a password: user1 (Cyrillic name) and "expired"
#   tokens/AvToken/user2.p12  token that needs its password to open: user2
#   server.p12                TLS key and certificate for localhost (stand-in document server)
#   ca.p12                    the CA's key
# Every password is the second argument (default 123456).
set -euo pipefail
dir=${1:-$HOME/CABRW/pki}
pass=${2:-123456}
export LC_ALL=C.UTF-8
mkdir -p "$dir/certstore" "$dir/tokens/AvPass" "$dir/tokens/AvToken"
cd "$dir"
rm -f ca.p12 server.p12 tokens/AvPass/user1.p12 tokens/AvToken/user2.p12
kt() { keytool -storepass "$pass" -keypass "$pass" "$@"; }
open=(-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE)

kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
   -dname "CN=Test Root CA, O=Test, C=BY" -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign
kt -exportcert -keystore ca.p12 -alias ca -rfc -file certstore/ca.cer

# issue KEYSTORE ALIAS DNAME [keytool options of the store] [-- gencert options]
issue() {
  local ks=$1 alias=$2 dname=$3; shift 3
  local opts=() gen=()
  while [ $# -gt 0 ] && [ "$1" != "--" ]; do opts+=("$1"); shift; done
  [ $# -gt 0 ] && shift && gen=("$@")
  kt "${opts[@]}" -genkeypair -keystore "$ks" -alias "$alias" -keyalg RSA -keysize 2048 -dname "$dname"
  kt "${opts[@]}" -certreq -keystore "$ks" -alias "$alias" -file "$alias.csr"
  kt -gencert -keystore ca.p12 -alias ca -infile "$alias.csr" -outfile "$alias.cer" -rfc \
     -ext ku=digitalSignature,keyEncipherment "${gen[@]}"
  kt "${opts[@]}" -importcert -noprompt -keystore "$ks" -alias ca-"$alias" -file certstore/ca.cer
  kt "${opts[@]}" -importcert -noprompt -keystore "$ks" -alias "$alias" -file "$alias.cer"
  kt "${opts[@]}" -delete -keystore "$ks" -alias ca-"$alias"
  rm -f "$alias.csr" "$alias.cer"
}
issue tokens/AvPass/user1.p12 user1 "CN=Иванов Иван Иванович, O=Test, C=BY" "${open[@]}" -- -validity 730
issue tokens/AvPass/user1.p12 expired "CN=Expired User, O=Test, C=BY" "${open[@]}" -- -startdate 2020/01/01 -validity 30
issue tokens/AvToken/user2.p12 user2 "CN=Petrov Petr, O=Test, C=BY" -- -validity 730
issue server.p12 localhost "CN=localhost, O=Test, C=BY" -- -validity 730 -ext san=dns:localhost,ip:127.0.0.1
echo "PKI made in $dir"
