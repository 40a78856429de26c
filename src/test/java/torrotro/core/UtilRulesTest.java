/*
 * Checks small helper rules on their own, without running the tool: event traces compare by
 * content, JavaScript source keeps its code when comments are blanked out, a stream copy is
 * complete, and lookups return fallback values instead of failing.
 */
package torrotro.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import torrotro.util.ColorUtils;
import torrotro.util.EquatableJsonObject;
import torrotro.util.FileUtils;
import torrotro.util.JsUtils;
import torrotro.util.JsonObjectComparator;
import torrotro.util.ResourceUtils;
import torrotro.util.StreamConnector;

/** Rules that samples, logs and graph styles rest on. */
class UtilRulesTest {

    @Test
    void tracesOfEqualEventsAreOneSample() {
        // a and b hold the same event with its keys in a different order, and c differs only in
        // the data value.
        List<EquatableJsonObject> a = List.of(new EquatableJsonObject(new JSONObject("{\"name\":\"x\",\"data\":{\"n\":1}}")));
        List<EquatableJsonObject> b = List.of(new EquatableJsonObject(new JSONObject("{\"data\":{\"n\":1},\"name\":\"x\"}")));
        List<EquatableJsonObject> c = List.of(new EquatableJsonObject(new JSONObject("{\"name\":\"x\",\"data\":{\"n\":2}}")));
        // The set keeps two traces, so equality follows the data value and not the object
        // identity.
        assertEquals(2, Set.of(a, c).size());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Equal objects holding a null member still compare as 0.
        assertEquals(0, JsonObjectComparator.INSTANCE.compare(new JSONObject("{\"a\":null}"), new JSONObject("{\"a\":null}")));
    }

    @Test
    void jsSourceKeepsCodeAroundCommentsAndBackslashes() {
        // An apostrophe inside a line comment and a URL inside a block comment must not be taken
        // for a string or a comment start that swallows the code after them.
        for (String src : List.of("{ // don't\n return 1; }", "{ /* see http://x.org */\n return 1; }")) {
            assertTrue(new String(JsUtils.blankNonCode(src.toCharArray())).contains("return 1; }"), src);
        }
        // Quoting and then evaluating must give back the trailing backslash and the inner
        // backslashes unchanged.
        assertEquals("C:\\temp\\", JsUtils.evalJsCode(Map.of(), JsUtils.quotedJsString("C:\\temp\\")));
    }

    @Test
    void connectorCopiesEverythingAndLeavesTheTargetOpen() throws Exception {
        byte[] data = new byte[100_000];
        new java.util.Random(1).nextBytes(data);
        // Closing this target fails the test, so the connector has to leave it open.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                throw new AssertionError("target closed");
            }
        };
        StreamConnector sc = new StreamConnector(new ByteArrayInputStream(data), out);
        sc.start();
        // await blocks until the copy has finished, so all 100,000 random bytes can be compared.
        sc.await();
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void lookupsFallBackInsteadOfFailing() {
        // A missing resource yields null, an unknown MIME type yields .bin, the charset parameter
        // is ignored, and an unparsable colour falls back to black text.
        assertNull(ResourceUtils.readString("no/such/resource.js"));
        assertEquals(".html", FileUtils.mimeTypeToSuffix("text/html; charset=UTF-8"));
        assertEquals(".bin", FileUtils.mimeTypeToSuffix("application/x-unknown"));
        assertEquals("#000000", ColorUtils.getForegroundColor("white"));
        assertEquals("#ffffff", ColorUtils.getForegroundColor("#1a1a40"));
        assertEquals("#000000", ColorUtils.getForegroundColor("not a colour"));
    }
}
