# Maven puts no AAR on a class path. This unpacks the AARs that copy-dependencies left in
# target/aar: their classes go to target/classes, their resources to aapt, which packs the app's
# manifest, resources and assets into target/resources.ap_ and writes R for the app and for each
# AAR that reads its own R into target/gen.
set -e
cd target
rm -rf aar-unpacked
mkdir -p classes gen aar-unpacked
res=()
packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x "META-INF/*" -d classes 2>/dev/null || true; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F resources.ap_
rm -rf aar aar-unpacked
