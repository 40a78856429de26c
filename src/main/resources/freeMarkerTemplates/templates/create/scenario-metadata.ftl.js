/**
 * Called by `run` for each test scenario before it runs: give it a title and tags.
 */
function addMetadata(scenario) {
    scenario.setTitle("Test of " + scenario.getLength() + " steps");
}
