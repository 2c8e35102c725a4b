#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that copy-dependencies put in target/aar, puts their classes
# in target/classes, where javac and the tests see them, and makes R and the compiled resources
# (target/resources.ap_) with Debian's aapt from the app's res and the libraries' res.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
