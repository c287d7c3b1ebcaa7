#!/bin/sh
# Starts the Eclipse IDE workbench with the plug-in on the bundles that the build copied to
# target/bundles. Needs a display: xvfb-run -a ./run.sh where there is none.
cd "$(dirname "$0")/target" || exit 1
mkdir -p run/configuration
for f in bundles/*; do
	case "$f" in
	*/org.eclipse.osgi-*) continue ;;
	*/org.apache.felix.scr-* | */org.eclipse.equinox.event-* | */org.apache.aries.spifly*) f="$f@1:start" ;;
	*/org.eclipse.equinox.common-*) f="$f@2:start" ;;
	*/org.eclipse.core.runtime-*) f="$f@3:start" ;;
	*/com.lorbezo.*) f="$f@4:start" ;;
	esac
	list="$list,reference:file:$PWD/$f"
done
printf 'osgi.bundles=%s\neclipse.application=org.eclipse.ui.ide.workbench\n' "${list#,}" > run/configuration/config.ini
exec java -Dorg.apache.commons.logging.LogFactory=org.apache.commons.logging.impl.LogFactoryImpl \
	-Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.Jdk14Logger \
	-jar bundles/org.eclipse.osgi-*.jar -configuration run/configuration -data run/workspace
