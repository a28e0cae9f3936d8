#!/usr/bin/env bash
# Called by the pom before compiling: fetches android-artifacts.txt, unpacks their classes into
# target/classes (test ones into target/test-classes), packages the resources with aapt for
# Robolectric and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD out=$PWD/target/android
if [ ! -f "$out/fetched" ]; then
  mkdir -p "$out/aar" target/classes target/test-classes
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
    grep -v '^#' android-artifacts.txt | while IFS=': ' read -r g a v t scope; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><outputDirectory>$out/${scope:-main}</outputDirectory></artifactItem>"
    done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > "$out/pom.xml"
  mvn -q -B -f "$out/pom.xml" dependency:copy
  for scope in main test; do
    classes=$root/target/classes
    [ $scope = test ] && classes=$root/target/test-classes
    for file in "$out/$scope"/*; do
      name=$(basename "$file")
      if [ "${file%.aar}" = "$file" ]; then
        unzip -qo "$file" -d "$classes"
        continue
      fi
      unzip -qo "$file" -d "$out/aar/$name"
      for jar in "$out/aar/$name"/classes.jar "$out/aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
      done
    done
  done
  rm -rf target/{,test-}classes/{module-info.class,META-INF/versions}
  # aapt v1 knows neither android:lStar (API 31) nor the short form of an id.
  find "$out/aar" -path '*/res/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  touch "$out/fetched"
fi
resources=(-S src/main/res) packages=()
for aar in "$out"/aar/*; do
  [ -n "$(ls -A "$aar/res" 2>/dev/null)" ] && resources+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
rm -rf "$out/r" && mkdir -p "$out/r" "$out/assets" target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" -F "$out/resources.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java; public.xml gives it the same ids.
rm "$out/r/com/example/cibeia/R.java"
javac -nowarn -d target/classes $(find "$out/r" -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_merged_assets=$out/assets
android_custom_package=com.example.cibeia
EOF
