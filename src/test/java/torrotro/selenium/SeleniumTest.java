/*
 * Runs browser tests against a chromedriver process started once for the whole class on a free
 * local port. startChromedriver finds the port, starts the driver and waits until it accepts
 * connections. Its address goes into the static server field, which project() writes into each
 * project's selenium.server setting and which the healing test uses for its own RemoteWebDriver.
 * Each run test builds a project with a greeting page and a SeleniumSession model, runs it and
 * checks exit code, output, screenshots, the locator history or ExecutionRecord rows.
 * stopChromedriver ends the process after all tests.
 */
package torrotro.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.TestProjects;
import torrotro.libraries.selenium.actuators.ElementHealer;
import torrotro.run.RunDb;

/**
 * Drives Debian's chromium through a chromedriver started on 127.0.0.1, reached with the
 * {@code selenium.server} setting, so nothing downloads a browser or a driver.
 */
class SeleniumTest {

    /**
     * The driver binary has a fixed location; without it every test in the class is skipped.
     */
    private static final Path CHROMEDRIVER = Path.of("/usr/bin/chromedriver");
    /**
     * Shared by all tests. It stays null when the binary is missing and nothing was started.
     */
    private static Process chromedriver;
    /**
     * Base URL of the running driver, set once before any test runs.
     */
    private static String server;

    @BeforeAll
    static void startChromedriver() throws Exception {
        // A failed assumption in a @BeforeAll method aborts every test of the class instead of
        // failing it.
        assumeTrue(Files.isExecutable(CHROMEDRIVER), "needs the chromium-driver package");
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so that
        // chromedriver can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Stderr is merged into stdout and both are discarded, so the driver's logging never fills
        // a pipe that nobody reads.
        chromedriver = new ProcessBuilder(CHROMEDRIVER.toString(), "--port=" + port).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        server = "http://127.0.0.1:" + port;
        // Polls up to 100 times, 100 ms apart, about ten seconds in all. The first successful
        // connection means the driver is listening and ends the method. If none succeeds, the loop
        // simply ends and the tests go on.
        for (int i = 0; i < 100; i++) {
            try (var socket = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopChromedriver() {
        // Still null when the assumption above stopped the class before the process started.
        if (chromedriver != null) {
            chromedriver.destroy();
        }
    }

    /**
     * The page used by all tests. Clicking the button writes "Hello, <name>!" into #out and sets
     * the URL fragment to done, which the model's assertUrl checks. The healing test later changes
     * the button's id and classes.
     */
    private static final String PAGE = """
            <!DOCTYPE html><html><head><title>Greeter</title></head><body>
            <input id="name" type="text">
            <button id="go" class="btn primary" onclick="document.getElementById('out').textContent =
                'Hello, ' + document.getElementById('name').value + '!'; location.hash = 'done';">Greet</button>
            <p id="out"></p></body></html>
            """;

    /**
     * Returns the model with the expected greeting put in place of %s in assertText, so the same
     * steps pass with "Hello, Alice!" and fail otherwise. The first runCode reads data.g, the
     * stored greeting passed in through @{greeting}, and sets the RTV title to the page title in
     * upper case. The test expects "two" in the output, which || reaches only when pvg.log("one")
     * yields a falsy value.
     */
    private static String model(String expectedGreeting) {
        return """
                bp.registerBThread("greet", function () {
                    const s = new SeleniumSession("main");
                    s.start(PAGE_URL);
                    s.writeText("#name", "Alice");
                    s.click("#go");
                    s.assertText("#out", "%s");
                    s.assertUrl("#done", ["Contains"]);
                    s.store("#out", "greeting");
                    s.runCode(function () {
                        pvg.log("the page says " + data.g);
                        pvg.rtv.set("title", [document.title].map(t => t.toUpperCase())[0]);
                    }, {g: "@{greeting}"});
                    s.runCode(() => (pvg.log("one")) || (pvg.log("two")));
                    s.takeScreenshot();
                    s.close();
                });
                """.formatted(expectedGreeting);
    }

    /**
     * Writes the page to data/page.html, then greet.js with PAGE_URL set to that file's file: URI
     * ahead of the model. It also writes a config whose selenium.server is the driver started
     * above, so startChromedriver must have run first.
     */
    private Path project(Path dir, String expectedGreeting) throws IOException {
        TestProjects.project(dir, Map.of("data/page.html", PAGE));
        String url = dir.resolve("data/page.html").toUri().toString();
        TestProjects.write(dir.resolve("spec/js/greet.js"),
                "const PAGE_URL = \"" + url + "\";\n" + model(expectedGreeting));
        TestProjects.write(dir.resolve("config/provengo.yml"), "version: 1\nselenium:\n  server: " + server + "\n");
        return dir;
    }

    @Test
    void runDrivesAHeadlessBrowserAndStoresItsArtifacts(@TempDir Path dir) throws Exception {
        Path project = project(dir, "Hello, Alice!");
        var outcome = TestProjects.run(dir, "run", project.toString());
        // Exit code 0 means every step passed.
        assertEquals(0, outcome.exitCode(), outcome.output());
        // The stored greeting, its use inside runCode, the title set by page code and the second
        // log line must all reach the console.
        assertTrue(outcome.output().contains("RTV: setting 'greeting' to 'Hello, Alice!'"), outcome.output());
        assertTrue(outcome.output().contains("(session: main) the page says Hello, Alice!"), outcome.output());
        assertTrue(outcome.output().contains("RTV: setting 'title' to 'GREETER'"), outcome.output());
        assertTrue(outcome.output().contains("(session: main) two"), outcome.output());
        // Screenshots are saved as .png files anywhere under products/internal/artifacts.
        try (Stream<Path> files = Files.walk(project.resolve("products/internal/artifacts"))) {
            List<Path> pngs = files.filter(f -> f.toString().endsWith(".png")).toList();
            // one after each of the 9 steps before closing, one taken on request, one before closing
            assertEquals(11, pngs.size(), pngs.toString());
            // Only the first file is checked. A PNG file begins with one non-ASCII byte followed
            // by the letters PNG, so bytes 1 to 3 are compared.
            byte[] png = Files.readAllBytes(pngs.get(0));
            assertEquals("PNG", new String(png, 1, 3));
        }
        // Clicking #go succeeded, so the run records that locator in the healing history file.
        assertTrue(Files.readString(project.resolve("products/internal/locator_healing_history.json")).contains("\"#go\""));
    }

    @Test
    void aFailingAssertionFailsTheTestWithItsMessage(@TempDir Path dir) throws Exception {
        var outcome = TestProjects.run(dir, "run", project(dir, "Goodbye").toString());
        // A failed text assertion ends with exit code 2, unlike the errors in the next tests,
        // which give 1. The test pins the exact Expected/Actual wording.
        assertEquals(2, outcome.exitCode(), outcome.output());
        assertTrue(outcome.output().contains("Expected: 'Goodbye', Actual:'Hello, Alice!'"), outcome.output());
    }

    @Test
    void anUnknownEventTypeIsReportedAsAnError(@TempDir Path dir) throws Exception {
        // The b-thread asks for an event type that the Selenium library does not know.
        TestProjects.project(dir, Map.of("spec/js/u.js",
                "bp.registerBThread('u', function () { new SeleniumSession('s').request('Frobnicate', {}); });"));
        var outcome = TestProjects.run(dir, "run", dir.toString());
        assertEquals(1, outcome.exitCode(), outcome.output());
        assertTrue(outcome.output().contains("Unknown selenium event type: \"Frobnicate\""), outcome.output());
    }

    @Test
    void aSessionThatCannotStartStoresItsOwnMessage(@TempDir Path dir) throws Exception {
        // start() without a URL cannot open a window.
        TestProjects.project(dir, Map.of("spec/js/s.js", "bp.registerBThread('s', function () { new SeleniumSession('e').start(); });"));
        assertEquals(1, TestProjects.run(dir, "run", dir.toString()).exitCode());
        // The model is rewritten with a URL. The second run uses -c, placed before the run verb,
        // to override selenium.server with a value that is no URL.
        TestProjects.write(dir.resolve("spec/js/s.js"), "bp.registerBThread('s', function () { new SeleniumSession('e').start('http://x'); });");
        assertEquals(1, TestProjects.run(dir, "-c", "selenium.server=notaurl", "run", dir.toString()).exitCode());
        // Both runs write into the same project directory, so the records of both appear, the
        // first run's first. Each message names the session or the bad URL.
        assertEquals(List.of("ERROR|Cannot open new browser window for session e: no URL supplied.",
                        "ERROR|Cannot create remote Selenium session: Malformed URL 'notaurl'"),
                RunDb.rows(dir, "SELECT result, executionProblemDescription FROM ExecutionRecord ORDER BY id"));
    }

    @Test
    void aChangedLocatorIsHealedFromTheStoredHistory(@TempDir Path dir) throws Exception {
        Path page = dir.resolve("page.html");
        Path history = dir.resolve("products/internal/locator_healing_history.json");
        // Runs Chrome headless, without the sandbox and without GPU use.
        ChromeOptions options = new ChromeOptions().addArguments("--headless=new", "--no-sandbox", "--disable-gpu");
        // Connects to the chromedriver started for the class, as the runs above do.
        WebDriver driver = new RemoteWebDriver(URI.create(server).toURL(), options);
        try {
            Files.writeString(page, PAGE);
            driver.get(page.toUri().toString());
            // Records in the history file how the element found by #go looked on the original
            // page.
            new ElementHealer(history).storeSuccessfulLocatorMatch("#go", driver.findElement(By.cssSelector("#go")));

            // Rewrites the page so that no element matches #go any more: the button's id becomes
            // greet and it loses the primary class.
            Files.writeString(page, PAGE.replace("id=\"go\" class=\"btn primary\"", "id=\"greet\" class=\"btn\""));
            driver.navigate().refresh();
            // A new healer reads only the file, so the first healer must have written the match to
            // disk.
            ElementHealer fromFile = new ElementHealer(history);
            // #go finds nothing on the changed page, so the healer falls back to the stored match
            // to find the renamed button.
            Optional<WebElement> healed = fromFile.findElementWithHealing(driver, List.of("#go"));
            assertTrue(healed.isPresent());
            assertEquals("greet", healed.get().getDomAttribute("id"));
            // A locator with no stored history cannot be healed and gives an empty Optional.
            assertFalse(fromFile.findElementWithHealing(driver, List.of("#never-seen")).isPresent());
        } finally {
            // Ends the browser session even when an assertion fails; chromedriver itself keeps
            // running for the other tests.
            driver.quit();
        }
    }
}
