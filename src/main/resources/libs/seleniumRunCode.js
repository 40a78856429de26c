/*
 * Browser-side template of the Selenium RunCode event (RunCode.composeCode fills it in; WebDriver runs it as a
 * function body). The user's function body runs with `data` and `pvg`; the result tells the actuator the
 * runtime values to store, the lines to log and the step's outcome.
 */
var __pvgResult = {rtv_values: {}, log: [], status: "ok", message: ""};
var __pvgStop = {};
function __pvgEnd(status, message) {
    __pvgResult.status = status;
    __pvgResult.message = message === undefined ? "" : String(message);
    throw __pvgStop;
}
var __pvgApi = {
    rtv: {
        set: function (name, value) { __pvgResult.rtv_values[String(name)] = value; },
        get: function (name) { return __pvgResult.rtv_values[String(name)]; }
    },
    log: function (message) { __pvgResult.log.push(String(message)); },
    success: function (message) { __pvgEnd("success", message); },
    fail: function (message) { __pvgEnd("fail", message); },
    error: function (message) { __pvgEnd("error", message); }
};
try {
    var __pvgReturned = (function (data, pvg) {
__PVG__FUNCTION_BODY_FROM_USER__
    })(__PVG__DATA_OBJECT__, __pvgApi);
    if (__pvgReturned === false) {
        __pvgResult.status = "fail";
        __pvgResult.message = "The code run in the browser returned false";
    }
} catch (e) {
    if (e !== __pvgStop) {
        __pvgResult.status = "error";
        __pvgResult.message = String(e && e.stack ? e.stack : e);
    }
}
return __pvgResult;
