#!/usr/bin/env bash
# Run by the build at generate-sources (see pom.xml): takes the Android libraries from the local Maven
# repository (fetching any that is missing), unpacks their classes into target/classes (the app's) and
# target/test-classes (the tests'), compiles the resources with aapt, compiles the libraries' R classes
# and writes the test config that Robolectric reads.
# Maven alone cannot take these libraries: their poms ask for exact version ranges and name AARs as jars.
set -euo pipefail
repository=$1

main_libraries="
org.jetbrains.kotlin:kotlin-stdlib:2.2.21:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.9.0:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0:jar
androidx.activity:activity:1.10.1:aar
androidx.activity:activity-compose:1.10.1:aar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.collection:collection-jvm:1.5.0:jar
androidx.compose.animation:animation-core-android:1.11.4:aar
androidx.compose.foundation:foundation-android:1.11.4:aar
androidx.compose.foundation:foundation-layout-android:1.11.4:aar
androidx.compose.runtime:runtime-android:1.11.4:aar
androidx.compose.runtime:runtime-retain-android:1.11.4:aar
androidx.compose.runtime:runtime-saveable-android:1.11.4:aar
androidx.compose.ui:ui-android:1.11.4:aar
androidx.compose.ui:ui-geometry-android:1.11.4:aar
androidx.compose.ui:ui-graphics-android:1.11.4:aar
androidx.compose.ui:ui-text-android:1.11.4:aar
androidx.compose.ui:ui-unit-android:1.11.4:aar
androidx.compose.material3:material3-android:1.4.0:aar
androidx.compose.material:material-ripple-android:1.8.1:aar
androidx.core:core:1.16.0:aar
androidx.core:core-ktx:1.16.0:aar
androidx.core:core-viewtree:1.0.0:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar
androidx.emoji2:emoji2:1.4.0:aar
androidx.lifecycle:lifecycle-common-jvm:2.9.4:jar
androidx.lifecycle:lifecycle-runtime-android:2.9.4:aar
androidx.lifecycle:lifecycle-runtime-compose-android:2.9.4:aar
androidx.lifecycle:lifecycle-viewmodel-android:2.9.4:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.9.4:aar
androidx.savedstate:savedstate-android:1.3.2:aar
androidx.savedstate:savedstate-compose-android:1.3.2:aar
androidx.tracing:tracing:1.2.0:aar
"

test_libraries="
androidx.compose.ui:ui-test-android:1.11.4:aar
androidx.compose.ui:ui-test-junit4-android:1.11.4:aar
androidx.test.espresso:espresso-core:3.5.0:aar
androidx.test.espresso:espresso-idling-resource:3.5.0:aar
androidx.test.ext:junit:1.1.5:aar
androidx.test:core:1.5.0:aar
androidx.test:monitor:1.6.1:aar
androidx.test:runner:1.5.0:aar
org.hamcrest:hamcrest-library:1.3:jar
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0:jar
"

resource_folders=()
packages=()

# unpack LIBRARIES INTO: each library's classes go into the folder INTO; an AAR's resources are kept for aapt.
unpack() {
    local into=$2 group artifact version type file unpacked
    mkdir -p "$into" target/aar
    for library in $1; do
        IFS=: read -r group artifact version type <<< "$library"
        file=$repository/${group//.//}/$artifact/$version/$artifact-$version.$type
        if [ ! -f "$file" ]; then
            mvn -q dependency:get -Dmaven.repo.local="$repository" -Dartifact="$group:$artifact:$version:$type" -Dtransitive=false
        fi
        if [ "$type" = jar ]; then
            unzip -qo "$file" -d "$into"
            continue
        fi
        unpacked=target/aar/$group.$artifact
        unzip -qo "$file" -d "$unpacked"
        unzip -qo "$unpacked/classes.jar" -d "$into"
        if [ "$into" = target/classes ] && [ -s "$unpacked/R.txt" ]; then
            # aapt v1 knows neither <id name=".."/> nor the API 31 attribute lStar.
            find "$unpacked/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
            resource_folders+=(-S "$unpacked/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$main_libraries" target/classes
unpack "$test_libraries" target/test-classes

# The app's R.java is committed, so aapt writes R classes for the library packages only.
extra_packages=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.core | paste -sd:)
mkdir -p target/library-r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resource_folders[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/oxidized-intentions.ap_ \
    -J target/library-r --custom-package androidx.core --extra-packages "$extra_packages"
javac -nowarn -d target/classes $(find target/library-r -name R.java)

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/oxidized-intentions.ap_
EOF
