#!/usr/bin/env bash
# Makes the key store of the stand-in servers (the update bucket, the DNS-over-TLS port of
# stubs/unbound.conf) once: a self-signed key for the names that stubs/hosts points at this
# machine and for the DNS-over-TLS providers of the settings, which the phone stand-in's --map
# points here (the program checks the provider's name in the certificate). The same file serves
# the program as its trust store (javax.net.ssl.trustStore, password changeit); its key and
# certificate also go into PEM files beside it, for unbound.
set -e
store=${1:-target/stubs-tls.p12}
mkdir -p "$(dirname "$store")"
san=dns:www.googleapis.com,dns:localhost,ip:127.0.0.1
san=$san,ip:1.1.1.1,dns:dns.google,dns:security-filter-dns.cleanbrowsing.org
[ -f "$store" ] || keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=$san \
  -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
[ -f "${store%.p12}.pem" ] || {
  openssl pkcs12 -in "$store" -passin pass:changeit -nodes -nocerts -out "${store%.p12}.key"
  openssl pkcs12 -in "$store" -passin pass:changeit -nokeys -out "${store%.p12}.pem"
}
