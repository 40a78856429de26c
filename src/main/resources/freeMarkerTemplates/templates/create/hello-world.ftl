/* A first model: greet, then name the world. */

bp.registerBThread("greeting", function () {
    bp.sync({request: [bp.Event("Hello"), bp.Event("Hi")]});
    bp.sync({request: bp.Event("World")});
});
