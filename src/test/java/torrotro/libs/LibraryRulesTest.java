/*
 * Drives single actuators and the program builder directly, without running a project. setUp
 * enters a Rhino context and sets up an empty b-program to get its global scope. It also installs
 * a fresh RuntimeValuesManager as the current one, which the actuators and @{...} substitution
 * use; tearDown leaves the context again. actuate turns a JavaScript literal into event data, and
 * assertResult checks the summary's result type and message.
 */
package torrotro.libs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.StringBProgram;
import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.cli.CLIActuator;
import torrotro.libraries.email.EmailActuator;
import torrotro.libraries.rest.RESTActuator;
import torrotro.libraries.rest.RESTLibrary;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.actuators.RunCode;
import torrotro.reports.ActuationSummary;

/** Summon directives, and the event-data rules the actuators check. */
class LibraryRulesTest {

    Context cx;
    BProgram bp;

    @BeforeEach
    void setUp() {
        // The context stays entered for the whole test; the RunCode test checks that it is still
        // the current one afterwards.
        cx = BPjs.enterRhinoContext();
        bp = new StringBProgram("");
        // setup creates the global scope that actuate evaluates its data in.
        bp.setup();
        RuntimeValuesManager.setCurrent(new RuntimeValuesManager(cx, bp));
    }

    @AfterEach
    void tearDown() {
        // Leaves the context so that the next test's setUp enters a new one.
        cx.close();
    }

    /** Actuates an event whose data is the JavaScript expression {@code data}. */
    Optional<ActuationSummary> actuate(Actuator actuator, String data) throws Exception {
        // The parentheses make an object literal parse as an expression rather than a block. The
        // event is always named "e".
        Object value = cx.evaluateString(bp.getGlobalScope(), "(" + data + ")", "data", 1, null);
        return actuator.actuate(bp, new BEvent("e", value));
    }

    static void assertResult(String type, String message, Optional<ActuationSummary> summary) {
        // orElseThrow fails the test when the actuator declined the event. The result message is
        // used as the failure text.
        assertEquals(type, summary.orElseThrow().getResult().getType().toString(), summary.get().getResult().getMessage());
        if (message != null) {
            assertTrue(String.valueOf(summary.get().getResult().getMessage()).contains(message), summary.get().getResult().getMessage());
        }
    }

    @Test
    void summonDirectiveLoadsTheLibraryBeforeUserCodeAndUnknownOnesFailTheBuild() throws Exception {
        // The directive sits in a block comment ahead of the user code and names REST.
        TorrotroBProgramBuilder builder = new TorrotroBProgramBuilder(null)
                .addString("/* @Provengo summon REST */\nconst e = REST.event(\"GET\", \"http://127.0.0.1/\");");
        TorrotroBProgram program = builder.build();
        // Exactly one library is in use, and it is the summoned one.
        assertEquals(java.util.Set.of(RESTLibrary.instance()), builder.getLibrariesInUse());
        StringWriter source = new StringWriter();
        program.printSource(new PrintWriter(source));
        String text = source.toString();
        // In the printed source the base DSL comes first, then the REST library, then the user
        // line calling REST.event. This shows the library text is placed before the user code.
        assertTrue(text.indexOf("dsls/bp-base.js") < text.indexOf("libs/rest.js")
                && text.indexOf("libs/rest.js") < text.indexOf("REST.event(\"GET\""), text);
        program.setup();

        // The marker "@provengo" is lower-case and sits in a line comment, yet it is still read as
        // a directive. The build fails on the unknown library name, not on the marker.
        TorrotroException bad = assertThrows(TorrotroException.class,
                () -> new TorrotroBProgramBuilder(null).addString("// @provengo summon nosuchlib").build());
        assertTrue(bad.getMessage().contains("Cannot find library 'nosuchlib'"), bad.getMessage());
    }

    @Test
    void runtimeValueChecksCompareNumericTextAsNumbersAndReportBadEvents() throws Exception {
        RuntimeValuesActuator rtv = new RuntimeValuesActuator();
        // The value '@{5+5}' is evaluated before it is stored, so n becomes 10.
        assertResult("OK", null, actuate(rtv, "{lib:'RTV', type:'store', name:'n', value:'@{5+5}'}"));
        assertEquals("n*2=20", RuntimeValuesManager.getCurrent().evaluateRtvToString("n*2=@{n*2}"));
        // Text outside @{...}, braces included, is kept as it is: "@{n} {@{n*2}}" gives "10 {20}".
        assertEquals("10 {20}", RuntimeValuesManager.getCurrent().evaluateRtvToString("@{n} {@{n*2}}"));
        // Numeric text is compared as numbers, so '9' < 10 holds even though "10" sorts before "9"
        // as text.
        assertResult("SUCCESS", null, actuate(rtv, "{lib:'RTV', type:'Lt', v1:'9', v2:'@{n}'}"));
        // The text '10' and the number 10 count as equal.
        assertResult("SUCCESS", null, actuate(rtv, "{lib:'RTV', type:'Eq', v1:'10', v2:10}"));
        assertResult("FAIL", "Runtime value check failed: 10 < 9", actuate(rtv, "{lib:'RTV', type:'Lt', v1:'@{n}', v2:'9'}"));
        // The alias takes the place of the operator in the failure message.
        assertResult("FAIL", "Runtime value check failed: b near c",
                actuate(rtv, "{lib:'RTV', type:'predicate', v1:'b', v2:'c', alias:'near', func: function (a, b) { return a === b; }}"));
        assertResult("ERROR", "'func' must be a function", actuate(rtv, "{lib:'RTV', type:'run'}"));
        // Type names are matched as given, and Gt is not one of them.
        assertResult("ERROR", "Unknown runtime-values event type: Gt", actuate(rtv, "{lib:'RTV', type:'Gt', v1:1, v2:2}"));
        // An event for another library yields no summary at all, so this actuator leaves it alone.
        assertEquals(Optional.empty(), actuate(rtv, "{lib:'CLI', type:'store'}"));
    }

    @Test
    void cliEventsNeedAStringCommandAndATimeout(@TempDir Path dir) throws Exception {
        // Both actuators in this class get the same run options, with /tmp as the project path.
        CLIActuator cli = new CLIActuator(new RunOptions(new String[]{"run", "/tmp"}, false));
        assertResult("ERROR", "Command should be string", actuate(cli, "{lib:'CLI', command: 42, waitForInMilliseconds: 1000, workingDir: '/tmp'}"));
        // Without waitForInMilliseconds the event is an error, whatever the callback would return.
        assertResult("ERROR", null, actuate(cli, "{lib:'CLI', command: 'true', workingDir: '/tmp', callback: function () { return true; }}"));
        assertResult("FAIL", "Commandline validation callback returned false",
                actuate(cli, "{lib:'CLI', command: 'echo x', waitForInMilliseconds: 5000, workingDir: '/tmp', callback: function (out) { return out.nextLine() === 'y'; }}"));
        // A command past its wait is an error, and it is stopped with what it started.
        assertResult("ERROR", "Command did not end within 200 ms",
                actuate(cli, "{lib:'CLI', command: '(sleep 1; touch late) | cat', waitForInMilliseconds: 200, workingDir: '" + dir + "'}"));
        // Waits past the one-second sleep. Had the subshell kept running, it would have created
        // "late" by now.
        Thread.sleep(1500);
        assertFalse(Files.exists(dir.resolve("late")));
    }

    @Test
    void seleniumRunCodeGivenAFunctionLeavesTheScriptContextActive() {
        // Here the code is given as a JS function, not as text.
        new RunCode((NativeObject) cx.evaluateString(bp.getGlobalScope(), "({session: 's', code: function () { return 1; }})", "data", 1, null));
        // The constructor must not leave the context that the test entered.
        assertSame(cx, Context.getCurrentContext());
    }

    @Test
    void restHeaderValuesMustBeTextNumbersOrLists() throws Exception {
        RESTActuator rest = new RESTActuator(new RunOptions(new String[]{"run", "/tmp"}, false));
        // A header whose value is the object {b:1} is neither text, a number nor a list, so the
        // conversion fails.
        assertResult("ERROR", "Error converting HTTP request field headers",
                actuate(rest, "{lib:'REST', method:'GET', url:'http://127.0.0.1:1/', headers:{a:{b:1}}, parameters:{}, expectedResponseCodes:[]}"));
    }

    @Test
    void emailEventWithoutImapSettingsIsAnError() throws Exception {
        // The event has a search and a timeout but no server, user name or password.
        assertResult("ERROR", "Bad e-mail event data",
                actuate(new EmailActuator(), "{lib:'Email', type:'readMail', search:{subject:'.*', choose:':latest'}, timeout: 1000}"));
    }
}
