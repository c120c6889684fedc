# Unpacks the AARs (classes on the class path, res/ for aapt) and compiles src/main/res into R and resources.ap_.
set -e
T=$(realpath -m "${1:-target}"); G=$T/generated-sources/r; mkdir -p $G $T/classes $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
for a in $T/aar/*.aar; do d=$T/aar/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar)
  [ -d $d/res ] && S+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && P+=($p)
done
aapt package -f -m --auto-add-overlay -J $G -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_
# src/main/java holds the app's Manifest class (its C2D_MESSAGE permission): drop aapt's copy.
rm -f $G/com/velraria/bepatient/bepatientdevice/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.velraria.bepatient.bepatientdevice
P
