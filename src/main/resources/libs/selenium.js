/*
 * Selenium library: drives web browsers; each call requests one event that SeleniumActuator performs.
 *   const s = new SeleniumSession("main");
 *   s.start("http://127.0.0.1:8000/index.html");      // StartSession (a URL or a list of URLs; optional browser name)
 *   s.writeText("#name", "Alice");  s.click("#go");
 *   s.assertText("#greeting", "hello alice", ["IgnoreCase"]);  s.assertUrl(".*index.html", ["Regex"]);
 *   s.store("#greeting", "greeting");                  // runtime value, used later as "@{greeting}"
 *   s.runCode(function () { pvg.rtv.set("title", document.title); }, {some: "data"});
 *   s.takeScreenshot();  s.close();
 * Selectors are a string or a list of strings, tried in turn: "#id" and ".class" are CSS, "css::..." forces CSS,
 * anything else is XPath ("xpath::..." forces it; a bare tag name becomes "//tag").
 * Text modifiers: Negate, Regex, Trim, IgnoreWhiteSpace, IgnoreCase, Contains. Timeouts are in milliseconds.
 * runCode runs a function's body in the page, with `data` (the given object) and `pvg`: pvg.rtv.set(name, value),
 * pvg.log(message), pvg.success(message), pvg.fail(message), pvg.error(message); returning false fails the step.
 * A string given to runCode is run as is and must return {rtv_values, log, status, message} itself.
 */
function SeleniumSession(name) {
    if (!(this instanceof SeleniumSession)) {
        return new SeleniumSession(name);
    }
    this.name = String(name);
}

SeleniumSession.selectorList = function (selectors) {
    if (selectors === undefined || selectors === null) return [];
    if (Array.isArray(selectors)) return selectors.map(function (s) { return String(s); });
    return [String(selectors)];
};

/** The event of a given type for this session; fields with undefined values are left out. */
SeleniumSession.prototype.event = function (type, fields) {
    const data = {lib: "selenium", type: type, session: this.name};
    for (var key in fields) {
        if (fields[key] !== undefined) data[key] = fields[key];
    }
    const sel = data.selectors;
    return bp.Event(type + "[" + this.name + (sel && sel.length > 0 ? ": " + sel.join(", ") : "") + "]", data);
};

/** Requests the event of a given type and returns it once it is selected. */
SeleniumSession.prototype.request = function (type, fields) {
    return bp.sync({request: this.event(type, fields)});
};

(function (p) {
    const S = SeleniumSession.selectorList;
    function modifiers(m) {
        return m === undefined ? undefined : S(m);
    }
    function text(t) {
        return t === undefined ? undefined : String(t);
    }
    // sessions and pages
    p.start = function (urls, browser) { return this.request("StartSession", {selectors: S(urls), browser: browser}); };
    p.close = function () { return this.request("CloseSession", {}); };
    p.quit = function () { return this.request("QuitSession", {}); };
    p.back = function () { return this.request("Back", {}); };
    p.forward = function () { return this.request("Forward", {}); };
    p.refresh = function () { return this.request("Refresh", {}); };
    p.setWindowSize = function (sizeOrWidth, height) {
        return height === undefined ? this.request("SetWindowSize", {size: String(sizeOrWidth)})
                                    : this.request("SetWindowSize", {width: sizeOrWidth, height: height});
    };
    p.switchTab = function (tabIndex, timeout) { return this.request("SwitchTab", {tabIndex: tabIndex, timeout: timeout}); };
    /** "Main Frame" switches back to the top document. */
    p.switchFrame = function (selectors) { return this.request("SwitchFrame", {selectors: S(selectors)}); };
    /** action: "ACCEPT" (default) or "DISMISS"; promptText is typed before accepting. */
    p.handleAlert = function (action, timeout, promptText) {
        return this.request("HandleAlert", {action: action, timeout: timeout === undefined ? 5000 : timeout, promptText: text(promptText)});
    };
    p.sleep = function (milliseconds) { return this.request("Sleep", {duration: milliseconds}); };
    p.takeScreenshot = function () { return this.request("TakeScreenshot", {}); };
    /** target: TOP, BOTTOM, TO_ELEMENT, BY_AMOUNT or FROM_ORIGIN; options: selectors, origin ("viewport" or selectors), deltaX, deltaY, offsetX, offsetY. */
    p.scroll = function (target, options) {
        const o = options || {};
        return this.request("Scroll", {target: target, selectors: o.selectors === undefined ? undefined : S(o.selectors),
            origin: o.origin, deltaX: o.deltaX, deltaY: o.deltaY, offsetX: o.offsetX, offsetY: o.offsetY});
    };
    p.runCode = function (code, data) {
        const isFunction = typeof code === "function";
        return this.request("RunCode", {code: String(code), codeIsFunction: isFunction, data: JSON.stringify(data === undefined ? {} : data)});
    };
    // elements
    p.click = function (selectors, timeout) { return this.request("Click", {selectors: S(selectors), timeout: timeout}); };
    p.doubleClick = function (selectors, timeout) { return this.request("DoubleClick", {selectors: S(selectors), timeout: timeout}); };
    p.contextClick = function (selectors) { return this.request("ContextClick", {selectors: S(selectors)}); };
    p.moveToElement = function (selectors) { return this.request("MoveToElement", {selectors: S(selectors)}); };
    p.clear = function (selectors) { return this.request("Clear", {selectors: S(selectors)}); };
    p.pressShiftTab = function (selectors) { return this.request("PressShiftTabKey", {selectors: S(selectors)}); };
    p.writeText = function (selectors, value, clearBeforeWrite) {
        return this.request("WriteText", {selectors: S(selectors), text: text(value), clearBeforeWrite: clearBeforeWrite});
    };
    p.selectByValue = function (selectors, value) { return this.request("SelectByValue", {selectors: S(selectors), value: text(value)}); };
    p.selectByVisibleText = function (selectors, value) { return this.request("SelectByVisibleText", {selectors: S(selectors), text: text(value)}); };
    /** files: a path or a list of paths, relative to the project or absolute. */
    p.uploadFile = function (selectors, files) { return this.request("FileUpload", {selectors: S(selectors), files: S(files)}); };
    /** Stores the element's text as the runtime value `name`. */
    p.store = function (selectors, name) { return this.request("Store", {selectors: S(selectors), name: name}); };
    p.putPropertyInDom = function (selectors, property) { return this.request("PutPropertyInDom", {selectors: S(selectors), property: property}); };
    p.waitForVisibility = function (selectors, timeout) { return this.request("WaitForVisibility", {selectors: S(selectors), timeout: timeout}); };
    p.waitForInvisibility = function (selectors, timeout) { return this.request("WaitForInvisibility", {selectors: S(selectors), timeout: timeout}); };
    p.waitForClickability = function (selectors, timeout) { return this.request("WaitForClickability", {selectors: S(selectors), timeout: timeout}); };
    // assertions
    p.assertText = function (selectors, expected, mods) {
        return this.request("AssertText", {selectors: S(selectors), text: text(expected), modifiers: modifiers(mods)});
    };
    p.assertDomProperty = function (selectors, propertyName, expected, mods) {
        return this.request("AssertDomProperty", {selectors: S(selectors), propertyName: propertyName, text: text(expected), modifiers: modifiers(mods)});
    };
    p.assertUrl = function (expectedUrl, mods) { return this.request("AssertUrl", {expectedUrl: String(expectedUrl), modifiers: modifiers(mods)}); };
    p.assertNotEditable = function (selectors) { return this.request("AssertNotEditable", {selectors: S(selectors)}); };
    p.checkNonExistence = function (selectors, timeout) { return this.request("CheckNonExistence", {selectors: S(selectors), timeout: timeout}); };
})(SeleniumSession.prototype);
