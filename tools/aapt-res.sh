#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}/*.aar
# (their classes.jar into target/classes or target/test-classes), then links the
# app's and every AAR's resources with aapt (v1) against Debian's API-29
# framework-res.apk: writes target/aapt/resources.ap_ (for Robolectric's binary
# resources mode), the app's R.java and an R class for every library package.
# What aapt v1 or API 29 cannot take is rewritten or dropped first.
# Usage: aapt-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
shopt -s nullglob
base=$1 target=$2 fw=$3
out=$target/aapt gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/lib" "$out/compat/values" "$out/rtxt" "$gen"

unpack() {  # zip dest
  if command -v unzip > /dev/null; then unzip -qo "$1" -d "$2"
  else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# 0. unpack the AARs; their classes go where javac, kotlinc and surefire look
for kind in main test; do
  classes=$target/classes; [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for f in "$target"/aars/$kind/*.aar; do
    d=${f%.aar}
    rm -rf "$d"; unpack "$f" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unpack "$j" "$classes"; done
  done
done

# 1. copy each AAR's res/, without configurations newer than API 29 (-v30 and up)
app_pkg=$(package_of "$base/src/main/AndroidManifest.xml")
libs=() n=0
for aar in "$target"/aars/main/*/ "$target"/aars/test/*/; do
  aar=${aar%/}
  [ -d "$aar/res" ] || continue
  n=$((n + 1)); dst=$out/lib/$(printf %03d "$n")-$(basename "$aar")
  mkdir -p "$dst"
  for d in "$aar"/res/*/; do
    if [[ $(basename "$d") =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > 29 )); then continue; fi
    cp -r "$d" "$dst/"
  done
  libs+=("$dst")
done
find "$out/lib" -name '*.xml' > "$out/xmlfiles.txt"

# 2. syntax that only aapt2 accepts
cat > "$out/fix.sed" <<'SED'
# <id name=".."/> shorthand
s#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g
# a format on a framework attribute inside a declare-styleable
s#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g
s#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g
# a percentage in a <dimen>
s#<dimen name="\([^"]*\)">\([-0-9.]*%p*\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g
# a plain @id/x used before the @+id/x that declares it
s#"@id/\([A-Za-z_][A-Za-z0-9_.]*\)"#"@+id/\1"#g
SED
xargs -a "$out/xmlfiles.txt" sed -i -f "$out/fix.sed"
# <macro>s: expand every @macro/name reference, drop the definitions
xargs -a "$out/xmlfiles.txt" grep -l '@macro/\|<macro ' > "$out/macrofiles.txt" || true
if [ -s "$out/macrofiles.txt" ]; then
  { xargs -a "$out/macrofiles.txt" sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#\1 \2#p' |
      while read -r name value; do
        value=${value//&/\\&}; echo "s|@macro/$name\([<\"]\)|${value//|/\\|}\1|g"
      done
    echo '/<macro name=.*<\/macro>/d'
  } > "$out/macro.sed"
  xargs -a "$out/macrofiles.txt" sed -i -f "$out/macro.sed" -f "$out/macro.sed"
fi

# 3. framework attributes and resources newer than API 29
aapt dump resources "$fw" |
  sed -n 's#.*spec resource 0x[0-9a-f]* android:\([a-z]*/[^:]*\): flags=0x4.*#\1#p' | sort -u > "$out/framework.txt"
xargs -a "$out/xmlfiles.txt" grep -ohE 'name="android:[A-Za-z_][A-Za-z0-9_]*"| android:[A-Za-z_][A-Za-z0-9_]*=' |
  sed 's#.*android:\([A-Za-z0-9_]*\).*#attr/\1#' | sort -u > "$out/used-attrs.txt" || true
xargs -a "$out/xmlfiles.txt" grep -ohE '[@?]android:[a-z]+/[A-Za-z0-9_.]+|\?android:[A-Za-z_][A-Za-z0-9_]*[^/A-Za-z0-9_]' |
  sed -E 's#^[@?]android:##; s#^([A-Za-z0-9_]*)[^/A-Za-z0-9_]$#attr/\1#' | sort -u > "$out/used-refs.txt" || true
newattrs=$(grep -vxFf "$out/framework.txt" "$out/used-attrs.txt" | sed 's#^attr/##' || true)
newrefs=$(grep -vxFf "$out/framework.txt" "$out/used-refs.txt" || true)
echo "aapt-res: framework attributes newer than API 29: $(echo $newattrs)"
echo "aapt-res: framework resources newer than API 29: $(echo $newrefs)"
: > "$out/new.sed"
{
  echo '<resources>'
  for a in $newattrs; do
    # style item: dropped; XML attribute: dropped; in a declare-styleable: renamed to a
    # local attribute android_X, which keeps the R field Styleable_android_X that
    # library code reads (androidx.core: ColorStateListItem_android_lStar)
    printf '/<item name="android:%s"[ />].*<\\/item>/d\n/<item name="android:%s"[ ]*\\/>/d\n' "$a" "$a" >> "$out/new.sed"
    printf 's#<attr name="android:%s"[ ]*/>#<attr name="android_%s"/>#g\n' "$a" "$a" >> "$out/new.sed"
    printf 's# android:%s="[^"]*"##g\n' "$a" >> "$out/new.sed"
    echo "  <attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"
  done
  echo '</resources>'
} > "$out/compat/values/compat_attrs.xml"
for r in $newrefs; do   # a style item whose value is a missing framework resource: dropped
  printf '/<item [^>]*>[@?]android:%s<\\/item>/d\n' "${r//\//\\/}" >> "$out/new.sed"
done
[ -s "$out/new.sed" ] && xargs -a "$out/xmlfiles.txt" sed -i -f "$out/new.sed"

# 4. link: resources.ap_, the app's R.java, and R.txt (every symbol with its final id)
args=(package -f -m --auto-add-overlay
      -M "$base/src/main/AndroidManifest.xml" -I "$fw"
      -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$out")
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")   # the first -S wins
for l in "${libs[@]}"; do args+=(-S "$l"); done
args+=(-S "$out/compat")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
printf '%q ' aapt "${args[@]}" > "$out/aapt-command.txt"
aapt "${args[@]}"

# 5. an R class for each library package with the symbols of the library's own R.txt
#    and the final ids (as the Android Gradle plugin does)
for aar in "$target"/aars/main/*/ "$target"/aars/test/*/; do
  pkg=$(package_of "$aar/AndroidManifest.xml")
  # a package whose R class the app's sources already hold gets none of its own
  [ -e "$base/src/main/java/${pkg//.//}/R.java" ] && continue
  [ -s "$aar/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && cat "$aar/R.txt" >> "$out/rtxt/$pkg"
done
for f in "$out"/rtxt/*; do
  pkg=$(basename "$f") dir=$gen/$(basename "$f" | tr . /)
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; t[k] = $1; v[k] = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v[k]); next }
    (k = $2 " " $3) in v && !(k in done) { done[k] = 1
        body[$2] = body[$2] "    public static " t[k] " " $3 " = " v[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (ty in body) print "  public static final class " ty " {\n" body[ty] "  }"
          print "}" }' "$out/R.txt" "$f" > "$dir/R.java"
done
echo "aapt-res: $(find "$gen" -name R.java | wc -l) R classes, $(wc -c < "$out/resources.ap_") bytes of resources"
