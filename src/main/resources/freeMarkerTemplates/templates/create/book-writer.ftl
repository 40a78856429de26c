/**
 * Writes the test book for `gen-book`: called for each event of a scenario with the scenario's page.
 */
function TEST_BOOK(event, page) {
    page.addElement(new Packages.torrotro.testbooks.StepElement("Step", String(event.name)));
}
