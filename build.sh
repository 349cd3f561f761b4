#!/bin/sh
# One command: install what Maven cannot fetch, then build and test.
#   - Debian: aapt, android-framework-res (and unzip, used by aar-prep.sh)
#   - npm:    react-native@0.59.10, whose AAR is installed into the local Maven repo
# Arguments go to the final mvn call (e.g. -q); it runs the tests unless they name goals of their own.
# MAVEN_REPO_LOCAL overrides ~/.m2/repository.
set -eu
cd "$(dirname "$0")"
RN=0.59.10
REPO=${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}

missing=""
command -v aapt >/dev/null 2>&1 || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v unzip >/dev/null 2>&1 || missing="$missing unzip"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

if [ ! -f "$REPO/com/facebook/react/react-native/$RN/react-native-$RN.aar" ]; then
  tmp=$(mktemp -d)
  aar=package/android/com/facebook/react/react-native/$RN/react-native-$RN.aar
  (cd "$tmp" && npm pack --silent "react-native@$RN" >/dev/null && tar xzf "react-native-$RN.tgz" "$aar")
  mvn -q -B -Dmaven.repo.local="$REPO" \
    org.apache.maven.plugins:maven-install-plugin:3.1.3:install-file \
    -Dfile="$tmp/$aar" -DgroupId=com.facebook.react -DartifactId=react-native \
    -Dversion=$RN -Dpackaging=aar
  rm -rf "$tmp"
fi

goal=test
for arg in "$@"; do
  case $arg in -*) ;; *) goal= ;; esac
done
exec mvn -B -ntp -Dmaven.repo.local="$REPO" "$@" $goal
