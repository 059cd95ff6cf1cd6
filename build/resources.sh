#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder. Unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path (target/classes, and
# target/aar-test-classes, which surefire adds, for the test AARs) and links src/main/res with their res through Debian's
# aapt into target/app.ap_, writing the R classes of the libraries into target/generated-sources/r.
# com.dalrivo.alarm.R and androidx.fragment.R are the project's own and are not generated.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/aar-test-classes target/generated-sources/r

unpack() { # aar, folder for its classes
    local dir="$out/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    return 0
}

resources=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    unpack "$aar" target/classes
    dir="$out/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case "$package" in
        com.dalrivo.alarm|androidx.fragment) ;;
        *) packages+=("$package") ;;
    esac
done
for aar in target/aar-test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" target/aar-test-classes
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" \
    --auto-add-overlay --non-constant-id -J target/generated-sources/r -F target/app.ap_ \
    --custom-package "${packages[0]}" --extra-packages "$extra"
