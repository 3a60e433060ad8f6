#!/usr/bin/env bash
# The Android steps that Maven can't take: fetches the artifacts of android-deps.txt, unpacks their
# classes onto the class paths, builds the resource apk and R classes with aapt, and writes
# Robolectric's test_config.properties. Maven runs it before compiling.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
work=$top/target/android
[ "$work/done" -nt android-deps.txt ] && [ "$work/done" -nt src/main/AndroidManifest.xml ] && exit 0
rm -rf "$work" && mkdir -p "$work/gen" "$work/aar" target/classes target/test-classes/com/android/tools

# One flat pom, no transitive resolution: AndroidX POMs can't be followed by Maven.
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId>'
    echo '<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
    echo '<version>3.6.1</version><configuration><artifactItems>'
    grep -v '^#' android-deps.txt | while IFS=: read -r group artifact version type scope; do
        echo "<artifactItem><groupId>$group</groupId><artifactId>$artifact</artifactId>" \
            "<version>$version</version><type>$type</type>" \
            "<outputDirectory>$work/${scope:-main}</outputDirectory></artifactItem>"
    done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > "$work/pom.xml"
mvn -q -B -f "$work/pom.xml" dependency:copy

unpack() { unzip -qo "$1" -d "$2"; }
res=() packages=()
for scope in main test; do
    out=target/classes
    [ "$scope" = test ] && out=target/test-classes
    for file in "$work/$scope"/*; do
        case "$file" in
            *.jar) unpack "$file" "$out" ;;
            *.aar)
                dir=$work/aar/$(basename "$file" .aar)
                unzip -qo "$file" -d "$dir"
                [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$out"
                for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unpack "$lib" "$out"; done
                [ -d "$dir/res" ] && res+=(-S "$dir/res")
                if [ -s "$dir/R.txt" ]; then
                    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
                fi
                ;;
        esac
    done
done

# A jar's module-info would turn a class folder into a module.
rm -rf target/*classes/module-info.class target/*classes/META-INF/versions

# aapt 10 knows neither the short id form nor android:lStar.
find "$work/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$work/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find "$work/gen" -name R.java)

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=us.tornetix.jc3.link
EOF
touch "$work/done"
