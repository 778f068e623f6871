#!/bin/sh
# Builds the project and an example IzPack installer for one installMode, then installs into the target folder
# in IzPack's automated mode. usage: src/main/izpack/run-installer.sh <installMode> <target folder>
set -e
mode=${1:?usage: run-installer.sh <installMode> <target folder>}
mkdir -p "${2:?usage: run-installer.sh <installMode> <target folder>}"
target=$(cd "$2" && pwd)
cd "$(dirname "$0")/../../.."

mvn -B -q package -DskipTests
# IzPack 4.3.5's compiler needs java.util.jar.Pack200, which Java 14 removed: stubs/ has a stand-in for it
javac -nowarn --patch-module java.base=stubs -d target/stubs stubs/java/util/jar/Pack200.java
java --patch-module java.base=target/stubs -DinstallMode="$mode" \
    -jar target/izpack/standalone-compiler.jar src/main/izpack/install.xml -b . -o target/installer.jar

cat > target/auto-install.xml <<EOF
<AutomatedInstallation langpack="eng">
    <com.izforge.izpack.panels.TargetPanel id="UNKNOWN (com.izforge.izpack.panels.TargetPanel)">
        <installpath>$target</installpath>
    </com.izforge.izpack.panels.TargetPanel>
    <com.izforge.izpack.panels.InstallPanel id="UNKNOWN (com.izforge.izpack.panels.InstallPanel)"/>
</AutomatedInstallation>
EOF
java -jar target/installer.jar target/auto-install.xml
