#!/usr/bin/env bash
# Run by the pom in generate-sources: puts the AARs' classes on the class path and packages the
# app's resources with theirs through Debian's aapt, making the app's R and one R per library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aar/.done ]; then
  rm -rf $T/aar && mkdir -p $T/aar $T/classes
  for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d $T/classes; fi
    done
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither aapt2's <id/> form nor the API 31 attribute android:lStar, and
    # Debian's framework-res (API 29) lacks the API 31 colours and dimens that Glance names.
    find "$d/res" -name '*.xml' -print0 | xargs -0r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#\s(android:[A-Za-z]+)="@android:(color/system_(accent|neutral)[^"]*|dimen/system_app_widget_background_radius)"##g' \
      -e 's#\sandroid:clipToOutline="[^"]*"##g' \
      -e '/<item name="android:clipToOutline"|>@android:(color\/system_(accent|neutral)|dimen\/system_app_widget)/d'
  done
  touch $T/aar/.done
fi

res=() pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1):$d/R.txt")
done
rm -rf $T/generated-sources/r $T/generated-sources/lib-r
mkdir -p $T/generated-sources/r $T/generated-sources/lib-r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/app.ap_ --output-text-symbols $T

# Each library's R holds the fields of its own R.txt with the numbers of the final table.
python3 - $T/R.txt $T/generated-sources/lib-r "${pkgs[@]}" <<'PY'
import os, sys
final = {}
for line in open(sys.argv[1]):
    kind, cls, name, value = line.rstrip("\n").split(" ", 3)
    final[(cls, name)] = (kind, value)
for spec in sys.argv[3:]:
    pkg, txt = spec.split(":", 1)
    classes = {}
    for line in open(txt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in final:
            kind, value = final[(parts[1], parts[2])]
            classes.setdefault(parts[1], []).append(f"    public static {kind} {parts[2]} = {value};")
    out = os.path.join(sys.argv[2], *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write(f"package {pkg};\npublic final class R {{\n")
        for cls, fields in classes.items():
            f.write(f"  public static final class {cls} {{\n" + "\n".join(fields) + "\n  }\n")
        f.write("}\n")
PY
