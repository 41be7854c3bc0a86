#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that the dependency plugin copied to
# target/aar/main and target/aar/test, puts their classes in target/classes or target/test-classes,
# and has one aapt call make every R.java and the resource apk, so that their ids agree.
# Robolectric finds the manifest and that apk through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=()
for scope in main test; do
    out=$t/classes
    if [ $scope = test ]; then out=$t/test-classes; fi
    mkdir -p "$out"
    for aar in $(find $t/aar/$scope -name '*.aar'); do
        dir=$t/aar-unpacked/${aar#$t/aar/}
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
        if [ $scope = main ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.solnenex.deshisports.deshisports_v2
END
