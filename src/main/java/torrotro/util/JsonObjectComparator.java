/*
 * Orders JSON values by structure first and content second. Nulls come before everything,
 * differing types are ordered by simple class name, containers by size and then element by
 * element, and anything else by its toString. JSONObjects and maps reduce to a key-sorted map
 * comparison, while arrays and lists walk their elements in order, recursing through compare for
 * nested values. A single shared, stateless INSTANCE is used.
 */
package torrotro.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares JSON values (objects, arrays, maps and lists) by content, giving them a deterministic
 * order.
 */
public class JsonObjectComparator implements Comparator<Object> {
  public final static JsonObjectComparator INSTANCE = new JsonObjectComparator();

  private JsonObjectComparator() {}

  @Override
  public int compare(Object o1, Object o2) {
    // A JSON null becomes a real null in toMap and toList; nulls come first.
    if (o1 == null || o2 == null) {
      // Yields -1 when only o1 is null, 1 when only o2 is null, and 0 when both are.
      return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
    }
    if (!o1.getClass().equals(o2.getClass())) {
      // For example, an Integer sorts before a String because "Integer" < "String". A JSONObject
      // and a HashMap compare by class name even when their content matches.
      return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
    }

    if (o1 instanceof JSONObject) {
      // toMap converts nested JSONObjects and JSONArrays into maps and lists, so deeper levels go
      // through the Map and List branches.
      Map<String, Object> o1Map = ((JSONObject) o1).toMap();
      Map<String, Object> o2Map = ((JSONObject) o2).toMap();
      return compareMaps(o1Map, o2Map);
    } else if (o1 instanceof Map<?, ?>) {
      Map<String, Object> o1Map = (Map<String, Object>) o1;
      Map<String, Object> o2Map = (Map<String, Object>) o2;
      return compareMaps(o1Map, o2Map);
    } else if (o1 instanceof JSONArray) {
      JSONArray array1 = (JSONArray) o1;
      JSONArray array2 = (JSONArray) o2;
      if (array1.length() != array2.length()) {
        return array1.length() - array2.length();
      } else {
        return compareIterable(array1.iterator(), array2.iterator());
      }
    } else if (o1 instanceof List<?>) {
      List<Object> list1 = (List<Object>) o1;
      List<Object> list2 = (List<Object>) o2;
      if (list1.size() != list2.size()) {
        return list1.size() - list2.size();
      } else {
        return compareIterable(list1.iterator(), list2.iterator());
      }
    } else {
      // Numbers compare as text, so 10 sorts before 9.
      return o1.toString().compareTo(o2.toString());
    }
  }

  private Integer compareIterable(Iterator o1Iterator, Iterator o2Iterator) {
    while (o1Iterator.hasNext()) {
      Object array1Object = o1Iterator.next();
      Object array2Object = o2Iterator.next();
      // Equal elements are skipped. Callers have already made the lengths, or the map sizes,
      // equal, so both iterators run out together.
      if (!Objects.equals(array1Object, array2Object)) {
        return compare(array1Object, array2Object);
      }
    }
    return 0;
  }

  private int compareMaps(Map<String, Object> o1Map, Map<String, Object> o2Map) {
    if (o1Map.size() != o2Map.size()) {
      return o1Map.size() - o2Map.size();
    }
    // Same-size maps with different keys are ordered by the first differing key in sorted order.
    // For example, keys {a, c} come before keys {b, c}.
    if (!o1Map.keySet().equals(o2Map.keySet())) {
      Iterator<String> o1Keys = o1Map.keySet().stream().sorted().iterator();
      Iterator<String> o2Keys = o2Map.keySet().stream().sorted().iterator();
      return compareIterable(o1Keys, o2Keys);
    } else {

      // Sorting the keys makes the result independent of the map's iteration order.
      List<String> sortedKeys = o1Map.keySet().stream().sorted().collect(Collectors.toList());

      for (String key : sortedKeys) {
        int valuesComparison = this.compare(o1Map.get(key), o2Map.get(key));
        if (valuesComparison != 0) {
          return valuesComparison;
        }
      }
      return 0;
    }
  }
}
