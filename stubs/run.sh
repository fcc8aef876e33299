#!/usr/bin/env bash
# Starts the program from a clean checkout, with the stand-ins of stubs/ that it needs on this
# machine: unbound (the phone's DNS server, plain and over TLS), the phone and usbmuxd stand-ins
# (an iPhone, and an Android phone through the USB stand-in library), the update bucket stand-in
# with one newer installer, and networksetup on PATH. Extra arguments go to the program's JVM,
# e.g. -Dcom.pellabex.tether.build.PRO=true. Needs a display (and a tray host to see the icon).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
fx=$(tr ':' '\n' < target/classpath.txt | grep '/javafx-' | paste -sd: -)
log=target/run
mkdir -p "$log" target/bucket/osx target/bucket/osx-pro
for folder in osx osx-pro; do
  installer=target/bucket/$folder/Tether-installer-9.9.dmg
  [ -f "$installer" ] || head -c 300000 /dev/urandom > "$installer"
  printf 'Version=9.9\nBranch=Release\nCritical=true\n' > "$installer.properties"
done
# A second start finds the stand-ins of the first one running.
if ! (exec 3<>/dev/tcp/127.0.0.1/7100) 2>/dev/null; then
  trap 'kill $(jobs -p) 2>/dev/null' EXIT
  stubs="java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes"
  map=1.1.1.1:853=127.0.0.1:8853,dns.google:853=127.0.0.1:8853,security-filter-dns.cleanbrowsing.org:853=127.0.0.1:8853
  unbound -d -c stubs/unbound.conf > "$log/unbound.log" 2>&1 &
  # Lines written to target/run/phone (e.g. "config 3 15") reach the iPhone stand-in.
  rm -f "$log/phone" && mkfifo "$log/phone" && exec 4<>"$log/phone"
  $stubs stubs.StandIns --port 7100 --name "Test iPhone" --dns 127.0.0.1:5353 --map $map \
    <&4 > "$log/stand-ins.log" 2>&1 &
  $stubs stubs.Phone --port 7101 --name "Test Android" --dns 127.0.0.1:5353 --map $map \
    > "$log/android.log" 2>&1 &
  $stubs stubs.Bucket target/bucket 443 > "$log/bucket.log" 2>&1 &
fi
export PATH="$PWD/stubs/bin:$PATH" NETWORKSETUP_STATE="$PWD/$log/networksetup-state"
java --module-path "$fx" --add-modules javafx.controls,javafx.fxml -cp "target/classes:$cp" \
  -Djava.library.path=target/native -Dstubs.usb.phone=127.0.0.1:7101 \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs-tls.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit "$@" com.pellabex.tether.Launcher
