#!/usr/bin/env bash
# Installs the Android tools the build calls: Debian's aapt, its framework-res.apk and aidl.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v aidl >/dev/null ||
   [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res aidl
fi
