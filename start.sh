#!/usr/bin/env bash
# Starts the game in MicroEmulator's window; under Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# --rms file keeps the records (settings, progress) for the next start; --quit closes the window
# when the game exits.
run=(java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --rms file --quit
     --appclassloader system unnamed.GameMidlet --propertiesjad game.jad)
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 800x600x24" "${run[@]}"
fi
exec "${run[@]}"
