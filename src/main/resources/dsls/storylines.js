/*
 * Storylines DSL, loaded for files named *story.js or *plotlines.js.
 *   story(name, body)  a b-thread that marks the start and the end of a storyline around body().
 * Its marker events carry {lib:"story-lines", type:"start"|"end", story: name}.
 */
function story(name, body) {
    bp.registerBThread("story: " + name, function () {
        bp.sync({request: bp.Event("story " + name + " starts", {lib: "story-lines", type: "start", story: name})});
        body();
        bp.sync({request: bp.Event("story " + name + " ends", {lib: "story-lines", type: "end", story: name})});
    });
}
