#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, then compiles the app's resources with Debian's aapt into target/resources.ap_.
# The library R classes are generated for the compile; the app keeps its own given R.java, and the
# build fails when aapt gives one of its resources another id than that R.java holds.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aapt/gen" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res=(-S src/main/res)
packages=()
for scope in main test; do
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ] && continue
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    classes="$T/classes"
    [ "$scope" = test ] && classes="$T/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

aapt package -f -m --auto-add-overlay \
  -I "$FRAMEWORK" -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -F "$T/resources.ap_" -J "$T/aapt/gen" --output-text-symbols "$T/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# the library R classes are compiled; aapt's R of the app is dropped for the given one
cp -r "$T/aapt/gen/." "$T/generated-sources/r/"
rm -f "$T/generated-sources/r/com/cynelin/biathlon/R.java"

# every resource of the given R.java that aapt defined must have kept its id
declare -A built
while read -r _ type name id; do built[$type.$name]=$((id)); done < <(grep '^int ' "$T/aapt/R.txt")
failed=0
while read -r type name id; do
  if [ -n "${built[$type.$name]:-}" ] && [ "${built[$type.$name]}" != "$id" ]; then
    echo "R.$type.$name: aapt gave $(printf '0x%x' "${built[$type.$name]}"), R.java holds $(printf '0x%x' "$id")" >&2
    failed=1
  fi
done < <(awk '/static final class/ {type=$5} /public static int/ {gsub(/[=;]/, " "); print type, $4, $5}' \
  src/main/java/com/cynelin/biathlon/R.java)
exit $failed
