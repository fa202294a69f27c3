#!/usr/bin/env bash
# Starts the stand-in document and update server (stubserver.DocumentServer) from the built jar:
#   bash stubs/server.sh [httpsPort 8443] [httpPort 8081] [pki folder ~/CABRW/pki] [password]
cd "$(dirname "$0")/.."
exec java --add-exports java.base/sun.security.pkcs=ALL-UNNAMED --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  --add-exports java.base/sun.security.util=ALL-UNNAMED -cp "target/databus.jar:target/lib/*" stubserver.DocumentServer \
  "${1:-8443}" "${2:-8081}" stubs/data "${3:-$HOME/CABRW/pki}" "${4:-123456}"
