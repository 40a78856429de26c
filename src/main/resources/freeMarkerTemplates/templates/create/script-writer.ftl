/**
 * Writes one test script (Python, the default suffix) for `gen-scripts`: `events` is the scenario's list of events,
 * `script` collects the lines.
 */
function generateScript(events, script) {
    script.append("# Test " + script.getScriptNumber());
    for (var i = 0; i < events.size(); i++) {
        script.append("# step " + (i + 1) + ": " + events.get(i).name);
    }
}

/**
 * Writes the index file of `gen-scripts`: `runs` is the list of scenarios.
 */
function writeIndexFile(runs, script) {
    for (var i = 0; i < runs.size(); i++) {
        script.append("# test_" + (i + 1) + ": " + runs.get(i).getLength() + " steps");
    }
}
