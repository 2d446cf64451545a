#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that it copied to target/aar into target/classes,
# builds R and target/resources.ap_ with aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target; x=$t/aar-x; r=$t/generated-sources/r
rm -rf $x $r; mkdir -p $t/tmp $x/assets $t/classes $r $t/test-classes/com/android/tools
cp -r src/main/assets/. $x/assets/
res=(-S src/main/res); pkgs=()
for aar in $t/aar/*.aar; do
  d=$x/$(basename $aar .aar); unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d $t/classes; fi
  done
  if [ -d $d/assets ]; then cp -r $d/assets/. $x/assets/; fi
  if [ -d $d/res ]; then
    res+=(-S $d/res)
    # aapt 1 takes no aapt2-style <id name="x"/>
    grep -rlZ '<id name=' $d/res | xargs -0r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -I /usr/share/android-framework-res/framework-res.apk -A $x/assets -J $r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalleren.job\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
