/*
 * BPMN library. For each .bpmn file in spec/bpmn, generated code fills a graph:
 *     const bpmnN = Bpmn("<file name>");  bpmnN.node(id, name, type); ...  bpmnN.flow(sourceId, targetId); ...
 * Bpmn(name).doStart() turns the graph into b-threads: a token walks from each start event;
 * passing a node requests an event named after it, with data {lib:"bpmn", bpmn: <name>, type, id}
 * (type "done" for end events). At a node with several outgoing flows the run picks the next
 * node, except at a parallel gateway, which sends a token along every flow. A parallel gateway
 * with several incoming flows waits until each of its incoming nodes has been passed.
 */
function Bpmn(name) {
    if (!Bpmn.graphs[name]) {
        Bpmn.graphs[name] = new Bpmn.Graph(name);
    }
    return Bpmn.graphs[name];
}

Bpmn.graphs = {};

Bpmn.Graph = function (name) {
    const nodes = {};
    const outgoing = {};
    const incoming = {};

    function event(id) {
        const n = nodes[id];
        return bp.Event(n.name, {lib: "bpmn", bpmn: name, type: n.type, id: id});
    }
    function isJoin(id) {
        return nodes[id].type === "parallelGateway" && incoming[id].length > 1;
    }
    function passedAny(ids) {
        return bp.EventSet("passed one of " + ids, function (e) {
            return e.data !== null && e.data.lib === "bpmn" && e.data.bpmn === name && ids.indexOf(e.data.id) >= 0;
        });
    }
    // Walks from node id; `entered` tells whether the node's event was already selected.
    function walk(id, entered) {
        while (id !== undefined) {
            if (!entered) {
                bp.sync({request: event(id)});
            }
            entered = false;
            let next = outgoing[id];
            if (next.length === 0) {
                return;
            }
            if (nodes[id].type === "parallelGateway") {
                next.slice(1).forEach(function (n) { token(n); });
                id = next[0];
            } else if (next.length === 1) {
                id = next[0];
            } else {
                id = bp.sync({request: next.map(event)}).data.id;
                entered = true;
            }
            if (isJoin(id)) {
                return; // the join's own b-thread continues from here
            }
        }
    }
    function token(id) {
        if (isJoin(id)) {
            return;
        }
        bp.registerBThread("bpmn " + name + ": " + nodes[id].name, function () { walk(id, false); });
    }

    this.node = function (id, nodeName, type) {
        nodes[id] = {name: nodeName, type: type};
        outgoing[id] = [];
        incoming[id] = [];
    };
    this.flow = function (source, target) {
        outgoing[source].push(target);
        incoming[target].push(source);
    };
    this.doStart = function () {
        Object.keys(nodes).forEach(function (id) {
            if (nodes[id].type === "startEvent") {
                token(id);
            } else if (isJoin(id)) {
                bp.registerBThread("bpmn " + name + ": join " + nodes[id].name, function () {
                    while (true) {
                        let waiting = incoming[id];
                        while (waiting.length > 0) {
                            let passed = bp.sync({waitFor: passedAny(waiting)});
                            waiting = waiting.filter(function (w) { return w !== passed.data.id; });
                        }
                        walk(id, false);
                    }
                });
            }
        });
    };
};
