# R and resources (aapt) from src/main/res and the AARs, their classes, and Robolectric's config.
set -e
t=$PWD/target
mkdir -p $t/aar $t/gen $t/classes/com/android/tools
res="-S src/main/res"
pkgs=
for a in $t/deps/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I $t/deps/android-all-14-*.jar \
  --extra-packages ${pkgs#:} -J $t/gen -F $t/app.ap_
javac -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.ap_ $PWD/src/main/AndroidManifest.xml \
  > $t/classes/com/android/tools/test_config.properties
