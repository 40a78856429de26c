/*
 * bp-base: helpers every model can use. Their events carry {lib:"bp-base", type, ...}.
 *   maybe(name)                  true or false, as the run selects        (type "maybe", value: Boolean)
 *   select(name).from(v1, v2..)  one of the values (or of one array)      (type "selection", name, value)
 *   choose(v1, v2, ...)          select("choose").from(v1, v2, ...)
 *   inParallel(f1, f2, ...)      runs each function in a b-thread of its own; returns when all
 *                                have ended                                (type "inParallel-end")
 * Call them inside b-threads only.
 */
function maybe(name) {
    const events = [true, false].map(function (v) {
        const data = {lib: "bp-base", type: "maybe", value: v};
        if (name !== undefined) data.name = name;
        return bp.Event((name !== undefined ? name : "maybe") + "? " + (v ? "yes" : "no"), data);
    });
    return bp.sync({request: events}).data.value;
}

function select(name) {
    return {
        from: function () {
            const values = (arguments.length === 1 && Array.isArray(arguments[0])) ? arguments[0]
                    : Array.prototype.slice.call(arguments);
            const events = values.map(function (v) {
                return bp.Event(name + ": " + (typeof v === "string" ? v : JSON.stringify(v)),
                        {lib: "bp-base", type: "selection", name: name, value: v});
            });
            return bp.sync({request: events}).data.value;
        }
    };
}

function choose() {
    // No from.apply(...): Rhino can fail to resume a b-thread that synced inside an applied call.
    return select("choose").from(arguments.length === 1 && Array.isArray(arguments[0]) ? arguments[0]
            : Array.prototype.slice.call(arguments));
}

function inParallel() {
    const parent = bp.thread.name;
    const branches = Array.prototype.slice.call(arguments);
    const ends = branches.map(function (f, i) {
        return bp.Event("inParallel branch end", {lib: "bp-base", type: "inParallel-branch-end", parent: parent, branch: i, hidden: true});
    });
    branches.forEach(function (f, i) {
        bp.registerBThread(parent + "/inParallel-" + i, function () {
            f();
            bp.sync({request: ends[i]});
        });
    });
    let pending = ends;
    while (pending.length > 0) {
        let ended = bp.sync({waitFor: pending});
        pending = pending.filter(function (e) { return !e.equals(ended); });
    }
    bp.sync({request: bp.Event("inParallel-end", {lib: "bp-base", type: "inParallel-end"})});
}
