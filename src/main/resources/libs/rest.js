/*
 * REST library: each function requests one HTTP call, performed by RESTActuator, and returns
 * the event once selected.
 *   REST.get(url, opts)  REST.post(url, opts)  REST.put  REST.patch  REST["delete"]  REST.head
 *   REST.request(method, url, opts)        REST.event(method, url, opts) builds the event only
 * opts: headers {name: value|[values]}, parameters {name: value|[values]}, body (a string, or an
 * object sent as JSON), expectedResponseCodes [codes] (none: any 2xx), name (event name), and
 * callback(resp, rtv): resp has body, code, headers, version; returning false fails the test, as
 * does pvg.fail(message); rtv.set(name, value) stores a runtime value.
 * Event data: {lib:"REST", method, url, headers, parameters, expectedResponseCodes, body?, callback?}
 */
const REST = (function () {
    function event(method, url, opts) {
        opts = opts || {};
        const data = {
            lib: "REST", method: method, url: url,
            headers: opts.headers || {},
            parameters: opts.parameters || {},
            expectedResponseCodes: opts.expectedResponseCodes || []
        };
        if (opts.body !== undefined) {
            data.body = (typeof opts.body === "string") ? opts.body : JSON.stringify(opts.body);
        }
        if (opts.callback) data.callback = opts.callback;
        return bp.Event(opts.name || (method + " " + url), data);
    }
    function request(method, url, opts) {
        return bp.sync({request: event(method, url, opts)});
    }
    function verb(method) {
        return function (url, opts) { return request(method, url, opts); };
    }
    return {
        event: event, request: request,
        get: verb("GET"), post: verb("POST"), put: verb("PUT"), patch: verb("PATCH"),
        "delete": verb("DELETE"), head: verb("HEAD")
    };
})();
