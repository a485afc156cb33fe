#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   android-res.sh <basedir> <build dir> <framework-res.apk> <app package>
# 0. copies src/main/java less the files named in build/excluded-sources.txt to target/filtered-src
#    (the compile's source root)
# 1. unzips every AAR listed by dependency:build-classpath, puts classes.jar + libs/*.jar
#    into target/classes (test-scope AARs into target/test-classes)
# 2. links app res + every AAR's res/ with aapt v1 into target/app.ap_
# 3. keeps the generated R.java of every library package, drops the app's
#    (the app ships a hand-written R.java) after checking it against the resource table
set -euo pipefail
base=$1 out=$2 fw=$3 pkg=$4

rm -rf "$out/aar" "$out/aapt" "$out/generated-sources/aapt" "$out/filtered-src"
mkdir -p "$out/aar" "$out/aapt/r" "$out/generated-sources/aapt" "$out/classes" "$out/test-classes" "$out/native" "$out/tmp"

# files of src/main/java that do not compile yet: one path a line, relative to src/main/java
cp -r "$base/src/main/java" "$out/filtered-src"
sed -e '/^#/d' -e '/^ *$/d' "$base/build/excluded-sources.txt" | while read -r f; do
  [ -f "$out/filtered-src/$f" ] || { echo "android-res.sh: excluded-sources.txt names a missing file: $f" >&2; exit 1; }
  rm "$out/filtered-src/$f"
done

res_args=(-S "$base/src/main/res")
pkgs=()

unpack() { # <aar> <classes dir> [collect-res]
  local aar=$1 dest=$2 d
  d="$out/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
  if [ "${3:-}" = res ]; then
    if [ -d "$d/res" ]; then
      # -v30+ folders only make sense with newer framework resources than API 29's framework-res.apk
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      # aapt2-only syntax that aapt v1 rejects: <id name="x"/> -> <item type="id" name="x"/>,
      # and a format on a framework attr inside declare-styleable (constraintlayout 2.x): <attr format="float" name="android:alpha"/>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # aapt2 resolves forward references to ids declared later with @+id; aapt v1 wants @+id at each use
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
    fi
    local p
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
  fi
  return 0
}

IFS=: read -ra main_aars <<< "$(cat "$out/aar-main.classpath")"
for a in "${main_aars[@]}"; do [ -n "$a" ] && unpack "$a" "$out/classes" res; done
IFS=: read -ra test_aars <<< "$(cat "$out/aar-test.classpath" 2>/dev/null || true)"
for a in "${test_aars[@]}"; do [ -n "$a" ] && unpack "$a" "$out/test-classes"; done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

# framework supplement: package "android" with the attrs of API 30-35 (android:lStar, ...), a second -I
aapt package -f -x -M "$base/build/framework-extra/AndroidManifest.xml" -S "$base/build/framework-extra/res" \
  -F "$out/aapt/framework-extra.apk"

# -S order = priority: app first, then AARs in Maven's class path order
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" -I "$out/aapt/framework-extra.apk" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$out/aapt/r" \
  -F "$out/app.ap_" \
  2> >(grep -v -e 'ResourceType W' >&2) # noise from the supplement's sparse attr type

# keep library R classes, drop the app's own one
app_r="${pkg//.//}/R.java"
(cd "$out/aapt/r" && find . -name R.java ! -path "./$app_r" -exec cp --parents {} "$out/generated-sources/aapt/" \;)

# the hand-written app R.java must agree with the table aapt built (ids pinned by res/values/public.xml)
hand="$base/src/main/java/$app_r"
if [ -f "$hand" ]; then
  fields() { # prints "class.name decimal-id" for every int field
    awk 'function num(s,  i, n) { if (s !~ /^0x/) return s + 0; n = 0; s = tolower(substr(s, 3))
           for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
           return n }
         /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); c = substr($0, RSTART+6, RLENGTH-6) }
         /static (final )?int [A-Za-z0-9_]+ *=/ {
           l = $0; sub(/.*int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l)
           split(l, kv, "="); printf "%s.%s %.0f\n", c, kv[1], num(kv[2]) }' "$1"
  }
  # aapt v1 cannot hold R.anim (type 0x01 is always attr) nor R.navigation (no such type): skipped.
  # A field whose resource does not exist yet is skipped too; one that exists must keep its id.
  missing=$(join -j1 <(fields "$hand" | grep -v -e '^anim\.' -e '^navigation\.' | sort) \
    <(fields "$out/aapt/r/$app_r" | sort) | awk '$2 != $3 { print $1, $2, "(aapt: " $3 ")" }')
  if [ -n "$missing" ]; then
    echo "android-res.sh: hand-written $app_r disagrees with aapt's table (field id; pin them in res/values/public.xml):" >&2
    echo "$missing" | head -20 >&2
    exit 1
  fi
fi
echo "android-res.sh: linked $(( ${#res_args[@]} / 2 )) res dirs, $(echo "$extra" | tr ':' '\n' | wc -l) library R packages -> $out/app.ap_"
