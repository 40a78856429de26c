# Prompt: constraints

Write a constraint as a b-thread that blocks what must not happen, for example:

    bp.registerBThread("no logout before login", function () {
        bp.sync({waitFor: bp.Event("login"), block: bp.Event("logout")});
    });
