/*
 * Static helpers for blank-string checks and for joining, sorting, splitting and printing lists
 * and enum sets. The class cannot be instantiated.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CollectionHelper {
  private CollectionHelper() {}

  // ------------------ String stuff -----------------------------------

  public static boolean isBlank(String s) {
    return s == null || s.isBlank();
  }

  // ------------------ Functional-programming stuff -----------------------------------

  public static <E extends Enum<E>> Set<E> toSet(Class<E> aClass, E... someItems) {
    // noneOf needs the class because the varargs array can be empty, which gives an empty set.
    // Duplicates collapse into one element.
    EnumSet<E> retVal = EnumSet.noneOf(aClass);
    retVal.addAll(Arrays.asList(someItems));
    return retVal;
  }

  public static <E> List<E> concat(List<? extends E> l1, List<? extends E> l2) {
    ArrayList<E> retVal = new ArrayList<>(l1.size() + l2.size());
    retVal.addAll(l1);
    retVal.addAll(l2);
    return retVal;
  }

  public static <E, EE extends E> List<E> concat(List<? extends E> l1, EE item) {
    ArrayList<E> retVal = new ArrayList<>(l1.size() + 1);
    retVal.addAll(l1);
    retVal.add(item);
    return retVal;
  }

  public static <T extends Comparable<? super T>> List<T> toOrderedList(Set<T> in) {
    List<T> retVal = new ArrayList<>(in.size());
    retVal.addAll(in);
    Collections.sort(retVal);
    return retVal;
  }

  public static <E> List<E> tail(List<E> list) {
    // A non-empty result is a view backed by the argument, so a later change to either list shows
    // in the other. An empty list gives an immutable empty list.
    return list.isEmpty() ? Collections.emptyList() : list.subList(1, list.size());
  }

  public static <E> E head(List<E> list) {
    // Unlike tail, this throws IndexOutOfBoundsException on an empty list.
    return list.get(0);
  }

  /**
   * Convert all of the items in the list to strings and concatenate them, putting the delimiter
   * between each such string.
   *
   * @param items Items to concatenate.
   * @param delimiter Delimiter to place between items.
   * @return The concatenated string.
   */
  public static String makeString(List<?> items, String delimiter) {
    // Null items print as "null", so [1, null] with ", " gives "1, null". An empty list gives an
    // empty string.
    return items.stream().map(itm -> Objects.toString(itm)).collect(Collectors.joining(delimiter));
  }

}
