/*
 * Checks the run-source codecs directly: tag maps must survive JSON encoding and decoding from
 * both list and set values, and the XES encoder must keep event data of any shape in an XML
 * document that a standard parser reads back.
 */
package torrotro.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.runsourceio.XesEncoder;
import torrotro.scenarios.Scenario;

/** Rules of the run-source codecs that the jobs rest on. */
class GenRulesTest {

    @Test
    void tagMapsSurviveTheJsonRoundTrip() {
        // Keys are lists of tag names and may be empty, as the smoke entry shows.
        Map<List<String>, List<String>> expected = Map.of(List.of("env", "os"), List.of("linux", "mac"), List.of(), List.of("smoke"));
        assertEquals(expected, JsonTraceCodecUtils.jsonToMap(JsonTraceCodecUtils.listMapToJson(expected)));
        // Set values come back as lists. The assertion expects linux before mac whatever order the
        // set iterates in.
        assertEquals(expected, JsonTraceCodecUtils.jsonToMap(JsonTraceCodecUtils.setMapToJson(
                Map.of(List.of("env", "os"), Set.of("mac", "linux"), List.of(), Set.of("smoke")))));
    }

    @Test
    void xesKeepsEventDataOfEveryShape() throws Exception {
        // Event data of three shapes: a string full of XML special characters, a map with a nested
        // list and a non-string key 1, and no data at all.
        Scenario s = new Scenario(List.of(new BEvent("say", "a<b & \"c\""), new BEvent("map", Map.of("k", List.of("x", true), 1, "one")), new BEvent("none")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XesEncoder.writeEnsemble(out, Set.of(s));
        Element log = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        NodeList events = log.getElementsByTagName("event");
        assertEquals(3, events.getLength());
        // String data is written as a string attribute keyed data, and the parser must read back
        // the escaped characters unchanged.
        Element say = (Element) ((Element) events.item(0)).getElementsByTagName("string").item(0);
        assertEquals("data", say.getAttribute("key"));
        assertEquals("a<b & \"c\"", say.getAttribute("value"));
        String xml = out.toString(StandardCharsets.UTF_8);
        // The nested list may be written as either a container or a list element. Its items are
        // keyed by index 0 and 1 with their own types, the integer map key is written as "1", and
        // an event without data still gets its concept:name.
        assertTrue(xml.contains("<container key=\"k\">") || xml.contains("<list key=\"k\">"), xml);
        assertTrue(xml.contains("<string key=\"0\" value=\"x\"/>") && xml.contains("<boolean key=\"1\" value=\"true\"/>"), xml);
        assertTrue(xml.contains("<string key=\"concept:name\" value=\"none\"/>"), xml);
        assertTrue(xml.contains("<string key=\"1\" value=\"one\"/>"), xml);
    }
}
