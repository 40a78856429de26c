package torrotro.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import torrotro.util.ColorUtils;
import torrotro.util.EquialiableJsonObject;
import torrotro.util.FileUtils;
import torrotro.util.ResourceUtils;
import torrotro.util.StreamConnector;

/** Rules that samples, logs and graph styles rest on. */
class UtilRulesTest {

    @Test
    void tracesOfEqualEventsAreOneSample() {
        List<EquialiableJsonObject> a = List.of(new EquialiableJsonObject(new JSONObject("{\"name\":\"x\",\"data\":{\"n\":1}}")));
        List<EquialiableJsonObject> b = List.of(new EquialiableJsonObject(new JSONObject("{\"data\":{\"n\":1},\"name\":\"x\"}")));
        List<EquialiableJsonObject> c = List.of(new EquialiableJsonObject(new JSONObject("{\"name\":\"x\",\"data\":{\"n\":2}}")));
        assertEquals(2, Set.of(a, c).size());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    void connectorCopiesEverythingAndLeavesTheTargetOpen() throws Exception {
        byte[] data = new byte[100_000];
        new java.util.Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                throw new AssertionError("target closed");
            }
        };
        StreamConnector sc = new StreamConnector(new ByteArrayInputStream(data), out);
        sc.start();
        sc.await();
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void lookupsFallBackInsteadOfFailing() {
        assertNull(ResourceUtils.readString("no/such/resource.js"));
        assertEquals(".html", FileUtils.mimeTypeToSuffix("text/html; charset=UTF-8"));
        assertEquals(".bin", FileUtils.mimeTypeToSuffix("application/x-unknown"));
        assertEquals("#000000", ColorUtils.getForegroundColor("white"));
        assertEquals("#ffffff", ColorUtils.getForegroundColor("#1a1a40"));
        assertEquals("#000000", ColorUtils.getForegroundColor("not a colour"));
    }
}
