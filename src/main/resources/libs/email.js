/*
 * E-mail library: Email.readMail(opts) requests reading the newest matching message from an
 * IMAPS inbox, done by EmailActuator, and returns the event once selected.
 * opts: server, username, password, subject (regular expression for the whole subject; default
 * any), startDate / endDate ("yyyy-MM-dd"), timeout (ms to keep searching; default 10000),
 * name (event name), and callback(msg): msg has subject, date, from, body; returning false fails
 * the test, as does pvg.fail(message). No matching message fails the test.
 * Email.event(opts) builds the event only.
 * Event data: {lib:"Email", type:"readMail", imap:{server, username, password},
 *              search:{subject, startDate?, endDate?, choose:":latest"}, timeout, callback?}
 */
const Email = (function () {
    function event(opts) {
        const search = {subject: opts.subject || ".*", choose: ":latest"};
        if (opts.startDate !== undefined) search.startDate = opts.startDate;
        if (opts.endDate !== undefined) search.endDate = opts.endDate;
        const data = {
            lib: "Email", type: "readMail",
            imap: {server: opts.server, username: opts.username, password: opts.password},
            search: search,
            timeout: opts.timeout || 10000
        };
        if (opts.callback) data.callback = opts.callback;
        return bp.Event(opts.name || ("Read mail: " + search.subject), data);
    }
    return {
        event: event,
        readMail: function (opts) { return bp.sync({request: event(opts)}); }
    };
})();
