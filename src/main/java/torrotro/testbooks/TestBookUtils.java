/*
 * Groups COMBI event data into one field-to-value map per combination name.
 */
package torrotro.testbooks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import torrotro.scenarios.Scenario;

public class TestBookUtils {

    /**
     * Only Map event data with lib, field and value entries and lib "COMBI" counts. A missing
     * combi entry becomes the key "null", and later values overwrite earlier ones: lib=COMBI,
     * combi=c1, field=os, value=linux gives {c1={os=linux}}.
     */
    public static Map<String, Map<String, String>> combiToMaps(Scenario trace) {
        Map<String, Map<String, String>> retVal = new HashMap<>();

        trace.getEvents().stream()
          .filter(e -> e.getData() != null && e.getData() instanceof Map)
          .map(e -> (Map) e.getData())
          .filter(m -> m.containsKey("lib") && m.containsKey("field") && m.containsKey("value"))
          .filter(m -> m.get("lib").toString().equals("COMBI"))
          .forEach(m -> {
              String combiVarName = Objects.toString(m.get("combi"));
              String fieldName = Objects.toString(m.get("field"));
              String value = Objects.toString(m.get("value"));
              if (!retVal.containsKey(combiVarName)) {
                  retVal.put(combiVarName, new HashMap<>());
              }
              retVal.get(combiVarName).put(fieldName, value);
          });

        return retVal;
    }

}
