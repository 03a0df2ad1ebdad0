#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries that
# maven-dependency-plugin copied to target/aars onto the class path, and links the app's
# res/ with theirs through Debian's aapt2 into the resource apk and R classes that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/android $T/aars/flat
overlays=() packages=()
for lib in $T/aars/*.aar $T/aars/*.jar; do
  name=$(basename "${lib%.*}")
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d $T/classes; continue; fi
  dir=$T/aars/x/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
  dest=$T/classes; [[ $name == test-monitor ]] && dest=$T/test-classes
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d $dest
  [[ $name == test-monitor ]] && continue
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    aapt2 compile --dir "$dir/res" -o $T/aars/flat/$name.zip
    overlays+=(-R $T/aars/flat/$name.zip)
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [[ -s $dir/R.txt && $pkg != androidx.cardview && $pkg != androidx.recyclerview ]]; then packages+=("$pkg"); fi
done
# the ids of the R classes kept in src/main/java stay as they are written there
for r in src/main/java/androidx/cardview/R.java src/main/java/androidx/recyclerview/R.java; do
  awk '/class [a-z]+ \{/{t=$5} /static final int [A-Za-z_]+ = 0x/{n=$5; if (t=="style") gsub("_",".",n); sub(";","",$7); print "com.cc.ccdtdiagapp:" t "/" n " = " $7}' "$r"
done > $T/android/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/android/app-res.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml -o $T/android/resources.ap_ -A src/main/assets \
  --auto-add-overlay "${overlays[@]}" -R $T/android/app-res.zip --stable-ids $T/android/stable-ids.txt \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols $T/android/R.txt
