package torrotro.libs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.internet.MimeMessage;
import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.app.ExitCode;

/** Each library used by a model in `run`, against a real command or a server on 127.0.0.1. */
class LibrariesRunTest {

    /**
     * A new directory for every test. The project always lands in its "p" subfolder, and tmp
     * itself is the base the run command starts from.
     */
    @TempDir
    Path tmp;

    /**
     * Writes the files into tmp/p, with paths relative to the project root, then runs `run p` from
     * tmp. Because tmp is per test, no state carries over between tests.
     */
    Outcome run(Map<String, String> files) throws Exception {
        TestProjects.project(tmp.resolve("p"), files);
        return TestProjects.run(tmp, "run", "p");
    }

    static void assertExit(ExitCode expected, Outcome o) {
        // Compares the numeric exit value and uses the full output as the failure message, so a
        // wrong code comes with the log that explains it.
        assertEquals(expected.getValue(), o.exitCode(), o.output());
    }

    static void assertHas(Outcome o, String text) {
        assertTrue(o.output().contains(text), "missing '" + text + "' in:\n" + o.output());
    }

    /** Names of the selected events, in order. */
    static List<String> selected(Outcome o) {
        List<String> names = new ArrayList<>();
        // Takes the text between "Selected: [" and the closing bracket at a line end, dropping an
        // optional " {...}" data part; the lazy group stops at the first " {". For example
        // "Selected: [gone {lib:...}]" yields "gone", and "Selected: [pay]" yields "pay".
        // MULTILINE makes $ match at every line end, so each selection line counts once.
        Matcher m = Pattern.compile("Selected: \\[(.+?)(?: \\{.*)?]$", Pattern.MULTILINE).matcher(o.output());
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    @Test
    void cliRunsCommandsAndTheirCallbacksJudgeThem() throws Exception {
        // The first command must read back the upper-cased text, pipe included. The second checks
        // that workingDir "spec" resolves inside the project. The third exits with 3, which its
        // callback turns into a failure through pvg.fail. A callback can judge either by returning
        // a boolean or by calling pvg.fail.
        Outcome o = run(Map.of("spec/js/main.js", """
                bp.registerBThread("cli", function () {
                  CLI.run("echo 'hello|x' | tr a-z A-Z", {callback: function (out) { return out.nextLine() === "HELLO|X"; }});
                  CLI.run("pwd", {workingDir: "spec", callback: function (out) { return out.nextLine().endsWith("/p/spec"); }});
                  CLI.run("exit 3", {callback: function (out) { if (out.exitCode !== 0) pvg.fail("exit code was " + out.exitCode); }});
                });
                """));
        // Only the third command should fail, so the run ends with TestFailuresFound and not with
        // an execution error.
        assertExit(ExitCode.TestFailuresFound, o);
        assertHas(o, "FAIL: exit code was 3.");
        // Counts occurrences of "FAIL:". One occurrence splits the output into two pieces, and 2 -
        // 1 = 1, which shows the first two callbacks passed.
        assertEquals(1, o.output().split("FAIL:").length - 1, o.output());
    }

    @Test
    void restCallsALocalServerAndPassesValuesOn() throws Exception {
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        // Backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request as "method uri X-Token body" so the test can check what the model
        // sent. The handler always answers with the JSON {"id":7}.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token") + " " + body);
            byte[] reply = "{\"id\":7}".getBytes(StandardCharsets.UTF_8);
            // /missing gets 404, any POST gets 201, and everything else gets 200. The POST's 201
            // is the one code listed in its expectedResponseCodes.
            int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : "POST".equals(ex.getRequestMethod()) ? 201 : 200;
            ex.sendResponseHeaders(code, reply.length);
            ex.getResponseBody().write(reply);
            // Closing the exchange ends the response. The list is filled on the server thread and
            // read only after run has returned.
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The first GET stores id 7 from the reply body as a runtime value, and the POST puts
            // it into its URL through @{id}. The last GET meets the 404 with no expected codes
            // given.
            Outcome o = run(Map.of("spec/js/main.js", """
                    const URL = "%s";
                    bp.registerBThread("rest", function () {
                      REST.get(URL + "/item", {parameters: {q: "a"}, headers: {"X-Token": "t1"},
                        callback: function (resp, rtv) { rtv.set("id", JSON.parse(resp.body).id); return resp.code === 200; }});
                      REST.post(URL + "/item/@{id}", {body: {name: "x"}, expectedResponseCodes: [201]});
                      REST.get(URL + "/missing");
                    });
                    """.formatted(url)));
            // The 404 counts as a test failure, not as an execution error.
            assertExit(ExitCode.TestFailuresFound, o);
            assertHas(o, "FAIL: HTTP response status code was 404");
            // The header appears only on the first request and is "null" elsewhere. The GETs send
            // an empty body. The POST's path shows that @{id} became 7, and its body was sent as
            // JSON.
            assertEquals(List.of("GET /item?q=a t1 ", "POST /item/7 null {\"name\":\"x\"}", "GET /missing null "), requests);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void emailReadsALocalImapsInbox() throws Exception {
        // dynamicPort lets GreenMail choose a free port, which is read later through
        // getImaps().getPort().
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", "imaps").dynamicPort();
        // Allows up to 20000 ms for the IMAPS server to come up.
        imaps.setServerStartupTimeout(20000);
        GreenMail mail = new GreenMail(imaps);
        // The class path also holds javax.mail, whose mailcap entry for multipart GreenMail must not take.
        ((MailcapCommandMap) CommandMap.getDefaultCommandMap())
                .addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed");
        // The server starts only after the mailcap entry is in place.
        mail.start();
        try {
            String head = "From: shop@localhost\r\nTo: tester@localhost\r\n";
            // Creates the mailbox the model logs into, with the same user name and password.
            var user = mail.setUser("tester@localhost", "tester", "secret");
            // a message without a subject, and one whose text and HTML alternative comes before an attachment
            for (String raw : List.of(head + "Subject: Your code is 4711\r\nContent-Type: text/plain\r\n\r\nHello, the code: 4711\r\n",
                    head + "Content-Type: text/plain\r\n\r\nno subject\r\n",
                    head + "Subject: Receipt\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"o\"\r\n\r\n"
                            + "--o\r\nContent-Type: multipart/alternative; boundary=\"i\"\r\n\r\n--i\r\nContent-Type: text/plain\r\n\r\n"
                            + "Total: 12\r\n--i\r\nContent-Type: text/html\r\n\r\n<p>Total: 12</p>\r\n--i--\r\n--o\r\n"
                            + "Content-Type: text/plain\r\nContent-Disposition: attachment; filename=\"r.txt\"\r\n\r\nreceipt\r\n--o--\r\n")) {
                // Parses each raw text into a MIME message and puts it straight into the mailbox,
                // with no SMTP server involved.
                user.deliver(new MimeMessage(GreenMailUtil.getSession(imaps), new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII))));
            }
            // The config points the IMAPS reader at GreenMail's port and sets ssl.trust to
            // 127.0.0.1. The Java text block turns "\\\\d+" into the JS string "\\d+", which is
            // the regex \d+. The first callback strips non-digits from "Hello, the code: 4711" and
            // stores 4711. The receipt's callback stores its trimmed text. The last search, with a
            // 1000 ms timeout, finds nothing.
            Outcome o = run(Map.of(
                    "config/provengo.yml", "version: 1\nmail:\n  imaps:\n    port: " + mail.getImaps().getPort()
                            + "\n    ssl.trust: 127.0.0.1\n",
                    "spec/js/main.js", """
                    const box = {server: "127.0.0.1", username: "tester", password: "secret"};
                    bp.registerBThread("mail", function () {
                      Email.readMail(Object.assign({subject: "Your code is \\\\d+", callback: function (msg) {
                        pvg.rtv.set("code", msg.body.replace(/\\D/g, "")); }}, box));
                      RTV.eq("@{code}", "4711");
                      Email.readMail(Object.assign({subject: "Receipt", callback: function (msg) { pvg.rtv.set("total", msg.body.trim()); }}, box));
                      Email.readMail(Object.assign({subject: "Nothing like this", timeout: 1000}, box));
                    });
                    """));
            // The empty last search is the only failure, so the run ends with TestFailuresFound.
            assertExit(ExitCode.TestFailuresFound, o);
            assertHas(o, "RTV: setting 'code' to '4711'");
            // "Total: 12" without tags shows that the plain-text alternative was taken, not the
            // HTML part and not the "receipt" attachment.
            assertHas(o, "RTV: setting 'total' to 'Total: 12'");
            assertHas(o, "FAIL: Failed to retrieve emails: No mail found.");
        } finally {
            mail.stop();
        }
    }

    @Test
    void runtimeValuesAreStoredSubstitutedAndChecked() throws Exception {
        // Traced step by step: n is stored as 10, and 9 < 10 holds. The run callback sets m to 11,
        // and the predicate accepts 11 == 11. The log prints "m is 11" at warn level. Finally 11
        // <= 3 fails.
        Outcome o = run(Map.of("spec/js/main.js", """
                bp.registerBThread("rtv", function () {
                  RTV.store("n", 10);
                  RTV.lt(9, "@{n}");
                  RTV.run(function (rtv) { rtv.set("m", rtv.get("n") + 1); });
                  RTV.predicate("@{m}", 11, function (a, b) { return a == b; }, "same as");
                  RTV.log("m is @{m}", "warn");
                  RTV.le("@{m}", 3);
                });
                """));
        // The one failed check gives TestFailuresFound.
        assertExit(ExitCode.TestFailuresFound, o);
        assertHas(o, "m is 11");
        assertHas(o, "FAIL: Runtime value check failed: 11 <= 3.");
    }

    @Test
    void bpmnDiagramBecomesBThreads() throws Exception {
        // Only order.bpmn is named under auto-start. Its exclusive gateway either goes to
        // Cancelled or forks into Pack and Bill, which meet again at "Both done".
        Outcome o = run(Map.of("config/provengo.yml", "version: 1\nbpmn:\n  auto-start: order.bpmn\n",
                "spec/bpmn/Extra.BPMN", "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\">"
                        + "<process id=\"extra\"><startEvent id=\"s\" name=\"Extra\"/></process></definitions>",
                "spec/bpmn/order.bpmn", """
                <?xml version="1.0" encoding="UTF-8"?>
                <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" targetNamespace="http://example.org/bpmn">
                  <process id="order" isExecutable="false">
                    <startEvent id="start" name="Order placed"/>
                    <exclusiveGateway id="inStock" name="In stock?"/>
                    <parallelGateway id="fork"/>
                    <userTask id="pack" name="Pack"/>
                    <task id="bill" name="Bill"/>
                    <parallelGateway id="join" name="Both done"/>
                    <endEvent id="shipped" name="Shipped"/>
                    <endEvent id="cancelled" name="Cancelled"/>
                    <sequenceFlow id="f1" sourceRef="start" targetRef="inStock"/>
                    <sequenceFlow id="f2" sourceRef="inStock" targetRef="fork"/>
                    <sequenceFlow id="f3" sourceRef="inStock" targetRef="cancelled"/>
                    <sequenceFlow id="f4" sourceRef="fork" targetRef="pack"/>
                    <sequenceFlow id="f5" sourceRef="fork" targetRef="bill"/>
                    <sequenceFlow id="f6" sourceRef="pack" targetRef="join"/>
                    <sequenceFlow id="f7" sourceRef="bill" targetRef="join"/>
                    <sequenceFlow id="f8" sourceRef="join" targetRef="shipped"/>
                  </process>
                </definitions>
                """));
        assertExit(ExitCode.AllGood, o);
        List<String> events = selected(o);
        // Whichever branch is taken, every run opens with the start event and the exclusive
        // gateway, both shown by their name attributes.
        assertEquals(List.of("Order placed", "In stock?"), events.subList(0, 2), o.output());
        // In the cancelled branch there are exactly three events, which leaves no room for one
        // from the Extra process.
        if (events.contains("Cancelled")) {
            assertEquals(3, events.size(), o.output());
        } else {
            // In the forked branch, positions 2 to 4 hold the unnamed fork (shown by its id) and
            // the two tasks in any order. The named join and the end event follow at positions 5
            // and 6.
            assertEquals(List.of("Both done", "Shipped"), events.subList(5, 7), o.output());
            assertTrue(events.subList(2, 5).containsAll(List.of("fork", "Pack", "Bill")), o.output());
        }
        // Checks that some event's data carries type:"done".
        assertHas(o, "type:\"done\"");
    }

    @Test
    void stateMachineAndStorylineFilesLoadTheirDsls() throws Exception {
        // Neither file has a summon directive, yet both StateMachine and story must exist for the
        // run to end AllGood. The door machine steps closed, open, gone. The story wraps its
        // requested "pay" event between a start event and an end event.
        Outcome o = run(Map.of(
                "spec/js/door-states.js", "StateMachine(\"door\", {start: \"closed\", transitions: {closed: [\"open\"], open: [\"gone\"]}});",
                "spec/js/shop-story.js", "story(\"buy\", function () { bp.sync({request: bp.Event(\"pay\")}); });"));
        assertExit(ExitCode.AllGood, o);
        List<String> events = selected(o);
        // Filters the interleaved event list so that only this story's own order is compared.
        assertEquals(List.of("story buy starts", "pay", "story buy ends"),
                events.stream().filter(e -> e.contains("buy") || e.equals("pay")).toList(), o.output());
        assertEquals(List.of("closed", "open", "gone"),
                events.stream().filter(e -> List.of("closed", "open", "gone").contains(e)).toList(), o.output());
        // The final state's event carries the machine name and the action "done" as its data.
        assertHas(o, "[gone {lib:\"StateMachines\", machineName:\"door\", action:\"done\"}]");
    }

    @Test
    void bpBaseHelpersSelectAndJoin() throws Exception {
        // select picks one of two sizes, and inParallel runs two branches and waits for both.
        // maybe asks a yes/no question, and choose picks one of three options.
        Outcome o = run(Map.of("spec/js/main.js", """
                bp.registerBThread("t", function () {
                  const size = select("size").from(["S", "M"]);
                  inParallel(function () { bp.sync({request: bp.Event("left")}); },
                             function () { bp.sync({request: bp.Event("right")}); });
                  const gift = maybe("gift");
                  bp.sync({request: bp.Event("order " + size + (gift ? " with gift" : ""))});
                  choose("card", "cash", "voucher");
                });
                """));
        assertExit(ExitCode.AllGood, o);
        List<String> events = selected(o);
        // The first event is "size: " followed by the choice; for example "size: M" gives M.
        String size = events.get(0).substring("size: ".length());
        assertTrue(List.of("S", "M").contains(size), o.output());
        // Events 1 to 4 belong to inParallel, with left and right among them, and event 5 marks
        // its end, so the join comes only after both branches.
        assertEquals("inParallel-end", events.get(5), o.output());
        assertTrue(events.subList(1, 5).containsAll(List.of("left", "right")), o.output());
        // Event 6 is the maybe question: "gift? yes" means it returned true, and anything else
        // means false. Event 7 must then be the order built from both choices, for example "order
        // S with gift".
        boolean gift = events.get(6).equals("gift? yes");
        assertEquals("order " + size + (gift ? " with gift" : ""), events.get(7), o.output());
    }
}
