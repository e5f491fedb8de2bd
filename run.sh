#!/usr/bin/env bash
# Builds the plug-in and the stand-in server of stubs/, assembles the Eclipse IDE from the Maven
# Central bundles under target/ide and starts it with both plug-ins installed.
# `./run.sh test` runs the tests inside that IDE instead and exits non-zero when one fails.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
export JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -q -B -f stubs/pom.xml package
mvn -q -B package
bundles=target/bundles
cp stubs/target/org.eclipse.lsp4e.stubserver-*.jar "$bundles/"

# Batik has no OSGi headers: join the jars the CSS engine needs into one bundle.
batik=target/ide/org.apache.batik.css.jar
if [ ! -f "$batik" ]; then
	rm -rf target/batik && mkdir -p target/batik/classes target/ide
	for jar in "$bundles"/batik-*.jar "$bundles"/xml-apis-ext-*.jar "$bundles"/xmlgraphics-commons-*.jar "$bundles"/commons-logging-*.jar; do
		unzip -qo "$jar" -d target/batik/classes
	done
	rm -rf target/batik/classes/META-INF
	packages=$(cd target/batik/classes && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' \
		| awk '{ printf "%s%s;version=\"%s\"", (NR > 1 ? "," : ""), $0, ($0 ~ /^org\.w3c\.css\.sac/ ? "1.3.0" : "1.19.0") }')
	{ printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\n'
		echo "Export-Package: $packages" | fold -w 70 | sed '2,$s/^/ /'; } > target/batik/MANIFEST.MF
	"$JAVA_HOME/bin/jar" cfm "$batik" target/batik/MANIFEST.MF -C target/batik/classes .
fi

list=("$batik" target/org.eclipse.lsp4e-*-SNAPSHOT.jar)
[ "${1:-}" = test ] && list+=(target/org.eclipse.lsp4e-*-tests.jar)
for jar in "$bundles"/*.jar; do
	case $(basename "$jar") in
	batik-* | xml-apis-ext-* | xmlgraphics-commons-* | commons-logging-* | org.eclipse.osgi-* | org.eclipse.equinox.launcher-*) ;;
	*) list+=("$jar") ;;
	esac
done
osgi=$(ls "$bundles"/org.eclipse.osgi-*.jar)
config=$root/target/ide/configuration
rm -rf "$config" && mkdir -p "$config"
entries=()
for jar in "${list[@]}"; do
	case $(basename "$jar") in
	org.apache.felix.scr-*) level=@1:start ;;
	org.eclipse.equinox.common-* | org.eclipse.equinox.event-* | org.apache.aries.spifly.dynamic.bundle-*) level=@2:start ;;
	org.eclipse.core.runtime-*) level=@start ;;
	*) level= ;;
	esac
	entries+=("reference:file:$root/$jar$level")
done
{ printf 'osgi.bundles=%s\n' "$(IFS=,; echo "${entries[*]}")"; echo osgi.bundles.defaultStartLevel=4; } > "$config/config.ini"

workspace=$root/target/workspace
args=()
if [ "${1:-}" = test ]; then
	workspace=$root/target/test-workspace
	rm -rf "$workspace"
	args=(-Dlsp4e.runTests=true)
fi
x=()
[ -z "${DISPLAY:-}" ] && x=(xvfb-run -a -s "-screen 0 1600x1000x24")
exec "${x[@]}" "$JAVA_HOME/bin/java" "${args[@]}" -Dosgi.framework="file:$root/$osgi" \
	-cp "$(ls "$bundles"/org.eclipse.equinox.launcher-*.jar)" org.eclipse.equinox.launcher.Main \
	-configuration "$config" -data "$workspace" -application org.eclipse.ui.ide.workbench -consoleLog -nosplash
