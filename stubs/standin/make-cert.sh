#!/bin/sh
# Stand-in server set-up: makes a self-signed certificate for the fixed host names the app calls
# (target/standin/keystore.p12, for the server), a trust store holding it (target/standin/truststore.p12,
# for the app's JVM: -Djavax.net.ssl.trustStore=...) and a hosts file mapping those names to this machine
# (target/standin/hosts, for the app's JVM: -Djdk.net.hosts.file=...). Store password: changeit.
set -e
cd "$(dirname "$0")/../.."
OUT=target/standin
PASS=${STANDIN_STOREPASS:-changeit}
mkdir -p "$OUT"

ORGS=$(sed -n 's/.*"uniqueName" *: *"\([^"]*\)".*/\1/p' stubs/crm-data.json)
SAN="dns:localhost,dns:login.microsoftonline.com,dns:login.live.com,dns:smtp.gmail.com,dns:dynamics.com"
HOSTS="localhost $(hostname) login.microsoftonline.com login.live.com smtp.gmail.com"
for r in crm crm2 crm3 crm4 crm5 crm6 crm7 crm8 crm9 crm11; do
    SAN="$SAN,dns:$r.dynamics.com,dns:*.$r.dynamics.com,dns:*.api.$r.dynamics.com"
    HOSTS="$HOSTS $r.dynamics.com disco.$r.dynamics.com dev.$r.dynamics.com"
    for o in $ORGS; do HOSTS="$HOSTS $o.$r.dynamics.com $o.api.$r.dynamics.com"; done
done

# made once: a server still running from an earlier run keeps serving the certificate that is trusted
if [ ! -f "$OUT/truststore.p12" ]; then
    rm -f "$OUT/keystore.p12" "$OUT/truststore.p12" "$OUT/standin.cer"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=CRM stand-in" \
        -ext "SAN=$SAN" -keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
    keytool -exportcert -alias standin -keystore "$OUT/keystore.p12" -storepass "$PASS" -file "$OUT/standin.cer"
    # the trust store is readable without a password (no -Djavax.net.ssl.trustStorePassword needed)
    keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt \
        -alias standin -file "$OUT/standin.cer" -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass "$PASS"
fi
for h in $HOSTS; do echo "${STANDIN_ADDRESS:-127.0.0.1} $h"; done > "$OUT/hosts"
echo "Wrote $OUT/keystore.p12, $OUT/truststore.p12 and $OUT/hosts"
