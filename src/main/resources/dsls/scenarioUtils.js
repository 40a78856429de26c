/*
 * Scenario utilities. ScenarioUtils.addMetadata(scenario) is what `run` calls for each test
 * when the model defines no metadata function of its own: it leaves the scenario as it is.
 */
const ScenarioUtils = {
    addMetadata: function (scenario) {}
};
