#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AAR dependencies, links the resources with Debian's aapt into R classes and
# target/resources.ap_, generates the AIDL interfaces and builds the translator's native stand-in.
# Environment: BASEDIR, TARGET, AARS and TEST_AARS (':'-separated AAR paths), LOCAL_REPO,
# JARJAR_CP, FRAMEWORK_RES.
set -euo pipefail
shopt -s nullglob
cd "$BASEDIR"
mkdir -p "$TARGET/aars" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r" \
         "$TARGET/generated-sources/aidl" "$TARGET/native"

res_dirs=()
packages=(com.miletec.carcloud.home com.miletec.carcloud.cfg com.miletec.carcloud.mgmt
          com.miletec.carcloud.common com.miletec.carcloud.preview com.miletec.carcloud.serv)

# $1 aar path, $2 directory its classes go to
unpack_aar() {
    local aar=$1 classes=$2 rel name dir
    rel=${aar#"$LOCAL_REPO"/}                     # group/path/artifact/version/file.aar
    rel=$(dirname "$(dirname "$rel")")            # group/path/artifact
    name=$(dirname "$rel" | tr / .).$(basename "$rel")
    dir=$TARGET/aars/$name
    if [ "$(cat "$dir/.done" 2>/dev/null)" != "$aar" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 spellings of what aapt2 accepts
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        local jars=()
        [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
        [ -d "$dir/libs" ] && jars+=("$dir"/libs/*.jar)
        if [ "$name" = com.sothree.slidinguppanel.library ]; then
            # the panel is built against the support library: point it at androidx
            printf '%s\n' 'rule android.support.v4.view.** androidx.core.view.@1' \
                'rule android.support.v4.widget.** androidx.core.widget.@1' \
                'rule android.support.v7.widget.** androidx.recyclerview.widget.@1' \
                'rule android.support.annotation.** androidx.annotation.@1' > "$dir/jarjar.rules"
            java -cp "$JARJAR_CP" org.pantsbuild.jarjar.Main process "$dir/jarjar.rules" \
                "$dir/classes.jar" "$dir/classes-androidx.jar"
            jars=("$dir/classes-androidx.jar")
        fi
        for jar in "${jars[@]}"; do unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; done
        echo "$aar" > "$dir/.done"
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    # the hand-written androidx/cardview/R.java of the sources stands for the cardview R
    if [ -s "$dir/R.txt" ] && [ "$name" != androidx.cardview.cardview ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

IFS=: read -ra aars <<< "${AARS:-}"
for aar in "${aars[@]}"; do [ -n "$aar" ] && unpack_aar "$aar" "$TARGET/classes"; done
IFS=: read -ra test_aars <<< "${TEST_AARS:-}"
for aar in "${test_aars[@]}"; do [ -n "$aar" ] && unpack_aar "$aar" "$TARGET/test-classes"; done

# AIDL
find src/main/aidl -name '*.aidl' -print0 2>/dev/null |
    xargs -0 -r -n1 aidl --lang=java -I src/main/aidl -o "$TARGET/generated-sources/aidl"

# resources: the app's first, each library's as an overlay
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
rm -rf "$TARGET/generated-sources/r" && mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK_RES" -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    --custom-package com.miletec.carcloud --extra-packages "$extra" \
    -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"

# the translator's native library stand-in
if [ -f stubs/native/CruzplusTranslator.c ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I "$jdk/include" -I "$jdk/include/linux" stubs/native/CruzplusTranslator.c \
        -o "$TARGET/native/libcom_miletec_cruzplus_serv_CruzplusTranslator.so"
fi

# the server stand-in's certificate, for the host names of its hosts file (no key is committed)
if [ -f stubs/server/hosts ]; then
    san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/server/hosts)
    san=${san%,}
    if [ "$(cat "$TARGET/server/san" 2>/dev/null)" != "$san" ]; then
        rm -rf "$TARGET/server" && mkdir -p "$TARGET/server"
        keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
            -ext "SAN=$san" -keystore "$TARGET/server/keystore.p12" -storetype PKCS12 -storepass changeit
        keytool -exportcert -alias server -keystore "$TARGET/server/keystore.p12" -storepass changeit \
            -file "$TARGET/server/server.cer"
        keytool -importcert -noprompt -alias server -file "$TARGET/server/server.cer" -storetype PKCS12 \
            -keystore "$TARGET/server/truststore.p12" -storepass changeit
        echo "$san" > "$TARGET/server/san"
    fi
fi
