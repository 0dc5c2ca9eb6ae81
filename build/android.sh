#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, resources
# aside), then runs aapt once over the app's and the libraries' resources: R classes + app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
stamp=$T/aars/.unpacked
if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ]; then
  rm -rf $T/aars/exploded $T/aars/res
  mkdir -p $T/classes $T/test-classes $T/aars/exploded $T/aars/res
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aars/$scope/*/*.aar; do
      [ -f "$aar" ] || continue
      name=$(basename "$aar" .aar)
      dir=$T/aars/exploded/$name
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF'
      for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'; done
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res=$T/aars/res/$name
        cp -r "$dir/res" "$res"
        find "$res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
        echo "$res" >> $T/aars/res.list
      fi
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && echo "$pkg" >> $T/aars/packages.list
    done
  done
  touch "$stamp"
fi
mkdir -p $T/generated-sources/r
args=()
while read -r r; do args+=(-S "$r"); done < <(sort -u $T/aars/res.list)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(sort -u $T/aars/packages.list | grep -vx com.example | paste -sd:)" -F $T/app.ap_
