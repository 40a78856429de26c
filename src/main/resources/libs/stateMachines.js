/*
 * State machines DSL, loaded for files named *states.js or *stateMachines.js.
 *   StateMachine(name, {start: "s0", transitions: {s0: ["s1", "s2"], s1: ["s0"]}, end: ["s2"], color: "#f1e6ff"})
 * registers a b-thread that walks the machine from `start`: entering a state requests an event
 * named after the state, with data {lib:"StateMachines", machineName, action, color?}. The run
 * picks among the possible next states. Entering an `end` state, or a state without
 * transitions, has action "done" and ends the machine; other states have action "enter".
 */
function StateMachine(name, spec) {
    const transitions = spec.transitions || {};
    const ends = spec.end || [];
    function isEnd(state) {
        return ends.indexOf(state) >= 0 || !transitions[state] || transitions[state].length === 0;
    }
    function enter(state) {
        const data = {lib: "StateMachines", machineName: name, action: isEnd(state) ? "done" : "enter"};
        if (spec.color) data.color = spec.color;
        return bp.Event(String(state), data);
    }
    bp.registerBThread("state machine: " + name, function () {
        let state = spec.start;
        bp.sync({request: enter(state)});
        while (!isEnd(state)) {
            state = bp.sync({request: transitions[state].map(enter)}).name;
        }
    });
}
