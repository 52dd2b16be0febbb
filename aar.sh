#!/bin/bash
# Run by Maven: the AndroidX classes, R and the resource apk.
set -e
t=target c=androidx.compose l=androidx.lifecycle:lifecycle
mkdir -p $t/aar $t/gen
get() { # G:A:V:type, alone, as Maven can't resolve them
  IFS=: read g a v x <<<"$1"
  f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.$x
  [ -f $f ] || mvn -q dependency:get -Dtransitive=false -Dartifact=$1
  [ $x = jar ] && unzip -qo $f -d $t/classes || { unzip -qo $f -d $t/aar/$a; unzip -qo $t/aar/$a/classes.jar -d $t/classes; }
}
for a in $c.animation:animation{,-core} $c.foundation:foundation{,-layout} $c.runtime:runtime{,-saveable} \
  $c.ui:ui{,-geometry,-graphics,-text,-unit,-util} $c.material:material-ripple; do get $a-android:1.7.5:aar; done
for a in $l-runtime{,-compose}-android:2.8.7 $l-viewmodel-android:2.8.7 $l-viewmodel-savedstate:2.8.7 \
  androidx.activity:activity{,-compose}:1.9.3 $c.material3:material3-android:1.3.1 androidx.core:core:1.13.1 \
  androidx.savedstate:savedstate:1.2.1 androidx.arch.core:core-runtime:2.2.0 androidx.emoji2:emoji2:1.3.0 \
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.test:monitor:1.8.0; do get $a:aar; done
for a in $l-common-jvm:2.8.7 androidx.arch.core:core-common:2.2.0 androidx.collection:collection-jvm:1.4.4; do get $a:jar; done
# Old aapt knows no <id> tag and nothing newer than API 29.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $(grep -rlE '<id |lStar' $t/aar/*/res)
sed 's/specialUse|//' src/main/AndroidManifest.xml >$t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $t/aar/*/res) \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/*/AndroidManifest.xml | paste -sd:) \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
