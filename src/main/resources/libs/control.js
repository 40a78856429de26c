/*
 * Control library: events that steer a test run, performed by ControlActuator.
 * Each function requests one event {lib:"Ctrl", verb, value} and returns it once selected.
 *   Ctrl.sleep(ms)          wait ms milliseconds (a number, or a "@{...}" runtime expression)
 *   Ctrl.pause(message)     wait for <enter> (skipped in --batch-mode)
 *   Ctrl.marker(text)       log a marker
 *   Ctrl.placeholder(text)  log a placeholder for a step not automated yet
 */
const Ctrl = (function () {
    function event(verb, value) {
        const data = {lib: "Ctrl", verb: verb};
        if (value !== undefined) data.value = value;
        return bp.Event("Ctrl." + verb + (value !== undefined ? "(" + value + ")" : ""), data);
    }
    function request(verb, value) {
        return bp.sync({request: event(verb, value)});
    }
    return {
        event: event,
        sleep: function (ms) { return request("sleep", ms); },
        pause: function (message) { return request("pause", message); },
        marker: function (text) { return request("marker", text); },
        placeholder: function (text) { return request("placeholder", text); }
    };
})();
