#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path and
# runs Debian's aapt over src/main/res and every AAR's res to make R and the resource package.
# Usage: build/aapt.sh <build directory> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/aapt"

unpack() { # $1 folder of AARs, $2 class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        # the test folder holds the runtime AARs too: those are unpacked once, for main
        if [ "$1" != "$out/aar" ] && [ -e "$out/aar/$(basename "$aar")" ]; then continue; fi
        dir="$out/aars/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
            done
            # aapt v1 reads no aapt2 shorthand <id name="x"/>
            if [ -d "$dir/res" ]; then
                { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g'
            fi
        fi
    done
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"

# aapt v1 does not know android:lStar (API 31): a stub "android" package declares it with its real id
stub="$out/aapt-stub"
if [ ! -f "$out/aapt-stub.apk" ]; then
    mkdir -p "$stub/res/values"
    echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
    cat > "$stub/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
    aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$out/aapt-stub.apk"
fi

res=(-S src/main/res)
packages="com.lorbenor.master:sdk.blinkar.ar.sdk"
for dir in "$out"/aars/*; do
    if [ -d "$dir/res" ] && [ -d "$out/aar" ] && [ -e "$out/aar/$(basename "$dir").aar" ]; then
        res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$framework" -I "$out/aapt-stub.apk" "${res[@]}" "${assets[@]}" \
    --extra-packages "$packages" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
