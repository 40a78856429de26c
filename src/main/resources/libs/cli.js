/*
 * CLI library: CLI.run(command, opts) requests one shell command, run by CLIActuator in the
 * project folder (pipes "|" allowed), and returns the event once selected.
 * opts: timeout (ms to wait for the command; default 60000), workingDir, environmentVariables
 * {NAME: value}, name (event name), and callback(out): out.exitCode, out.nextLine(),
 * out.nextLines(), out.hasNextLine; returning true passes, false fails the test, as does
 * pvg.fail(message). Without a callback the command's outcome is not checked.
 * CLI.event(command, opts) builds the event only.
 * Event data: {lib:"CLI", command, waitForInMilliseconds, workingDir?, environmentVariables?, callback?}
 */
const CLI = (function () {
    function event(command, opts) {
        opts = opts || {};
        const data = {lib: "CLI", command: command, waitForInMilliseconds: opts.timeout || 60000};
        if (opts.workingDir !== undefined) data.workingDir = opts.workingDir;
        if (opts.environmentVariables !== undefined) data.environmentVariables = opts.environmentVariables;
        if (opts.callback) data.callback = opts.callback;
        return bp.Event(opts.name || ("CLI: " + command), data);
    }
    return {
        event: event,
        run: function (command, opts) { return bp.sync({request: event(command, opts)}); }
    };
})();
