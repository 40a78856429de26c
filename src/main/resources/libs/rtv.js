/*
 * Runtime values library: values found while a test runs, stored under a name and used in later
 * events as "@{name}" (any JavaScript expression inside @{...} works). Performed by
 * RuntimeValuesActuator; each function requests one event and returns it once selected.
 *   RTV.store(name, value)             store a value
 *   RTV.eq(v1, v2)  RTV.lt(v1, v2)  RTV.le(v1, v2)   check; a failed check fails the test
 *   RTV.predicate(v1, v2, func, alias) check func(v1, v2) is true; alias names it in reports
 *   RTV.run(func)                      call func(rtv); rtv.set(name, value), rtv.get(name)
 *   RTV.log(text, level)               log text; level info (default), fine, warn or error
 * RTV.event(type, data) builds an event only.
 * Event data: {lib:"RTV", type: "store"|"Eq"|"Lt"|"Le"|"predicate"|"run"|"log", ...fields above}
 */
const RTV = (function () {
    function event(type, fields, name) {
        const data = {lib: "RTV", type: type};
        Object.keys(fields).forEach(function (k) {
            if (fields[k] !== undefined) data[k] = fields[k];
        });
        return bp.Event(name, data);
    }
    function request(type, fields, name) {
        return bp.sync({request: event(type, fields, name)});
    }
    function check(type, op) {
        return function (v1, v2) { return request(type, {v1: v1, v2: v2}, "RTV: " + v1 + " " + op + " " + v2); };
    }
    return {
        event: function (type, data) { return event(type, data, "RTV." + type); },
        store: function (name, value) { return request("store", {name: name, value: value}, "RTV: " + name + " = " + value); },
        eq: check("Eq", "=="),
        lt: check("Lt", "<"),
        le: check("Le", "<="),
        predicate: function (v1, v2, func, alias) {
            return request("predicate", {v1: v1, v2: v2, func: func, alias: alias}, "RTV: " + (alias || "predicate") + "(" + v1 + ", " + v2 + ")");
        },
        run: function (func) { return request("run", {func: func}, "RTV: run"); },
        log: function (text, level) { return request("log", {log: text, logLevel: level || "info"}, "RTV log: " + text); }
    };
})();
