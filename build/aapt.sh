#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and makes R and the
# resources apk with Debian's aapt, plus the test config that Robolectric reads.
set -e
cd "$1"
T=target
mkdir -p $T/classes $T/test-aar-classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=""
PKGS=""
for scope in compile test; do
    for aar in $T/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        dest=$T/classes
        [ $scope = test ] && dest=$T/test-aar-classes
        unzip -qo "$dir/classes.jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]
        if [ $scope = compile ] && [ -d "$dir/res/values" ]; then
            RES="$RES -S $dir/res"
            PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "${PKGS#:}" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.ralnovik.lock4whatsapp
CONF
