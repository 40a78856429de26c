/*
 * Connects a model to `gen-book`. Loaded after the model's files; `__pvg_testBookFunction` is
 * defined right after this file (the --generator value, default TEST_BOOK).
 *
 * The generator is either a function, called for each event of the scenario as
 *   generator(event, TEST_SCENARIO)
 * or an object with any of the hooks
 *   startScenario(TEST_SCENARIO), event(event, TEST_SCENARIO), endScenario(TEST_SCENARIO).
 * TEST_SCENARIO is the scenario's test book page: setTitle, addMetadataLine, addTag,
 * addElement/addHeaderElement (Packages.torrotro.testbooks.StepElement / TableElement).
 */
bp.registerBThread("__pvg_testBook", function () {
    var gen = __pvg_testBookFunction;
    var hook = function (name, args) {
        if (typeof gen === "function") {
            if (name === "event") gen.apply(null, args);
        } else if (gen && typeof gen[name] === "function") {
            gen[name].apply(gen, args);
        }
    };
    hook("startScenario", [TEST_SCENARIO]);
    while (true) {
        var e = bp.sync({waitFor: bp.all});
        if (e.equals(TEST_BOOK_END_EVENT)) break;
        hook("event", [e, TEST_SCENARIO]);
    }
    hook("endScenario", [TEST_SCENARIO]);
});
