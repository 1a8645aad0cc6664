#!/usr/bin/env bash
# Run by the pom after Ivy has put the AndroidX jars and AARs into target/lib: unpacks their classes into
# target/classes, then compiles the app's resources and every AAR's in one aapt run (Debian's aapt,
# framework resources of API 29) into target/resources.ap_, and the libraries' R classes beside them.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes
S=() P=""
for f in $t/lib/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/lib/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    S+=(-S "$d/res")
    P+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
  --extra-packages "${P#:}" -J $t/gen -F $t/resources.ap_
# The app's own R.java is committed with its numbers; res/values/public.xml keeps them.
rm -f $t/gen/com/brilevio/simplecall/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
