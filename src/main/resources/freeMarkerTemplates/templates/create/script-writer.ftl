/**
 * Writes one test script for `gen-scripts`: `events` is the scenario's list of events,
 * `script` collects the lines.
 */
function generateScript(events, script) {
    script.append("// Test " + script.getScriptNumber());
    for (var i = 0; i < events.size(); i++) {
        script.append("// step " + (i + 1) + ": " + events.get(i).name);
    }
}
