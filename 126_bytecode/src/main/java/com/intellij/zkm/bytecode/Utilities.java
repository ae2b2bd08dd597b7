/*
 * Holds static string, list and set helpers. split and join handle the text, ensureSize pads
 * lists, and flatten, exists and intersection work on collections.
 */
package com.intellij.zkm.bytecode;

import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class Utilities {
  private Utilities() {
  }

  static String[] split(final String s, final String regex) {
    return split(s, Pattern.compile(regex));
  }

  static String[] split(final String s, final Pattern pattern) {
    // An empty string yields zero elements rather than the single empty string Pattern.split would
    // return. Trailing empty pieces are also dropped.
    return s.isEmpty() ? ArrayUtil.EMPTY_STRING_ARRAY : pattern.split(s);
  }

  static String join(final Collection<String> strings) {
    return join(strings, ", ");
  }

  static String join(final Collection<String> strings, final String delimiter) {
    return strings.stream().collect(Collectors.joining(delimiter));
  }

  /**
   * Pads with a fresh supplier value for each missing slot. It never shrinks a list that is
   * already at least size long.
   */
  static <T> void ensureSize(final ArrayList<T> list, final int size, final Supplier<T> defaultValue) {
    list.ensureCapacity(size);
    while (list.size() < size) {
      list.add(defaultValue.get());
    }
  }

  static <T> Set<T> flatten(final Collection<Set<T>> elements) {
    return elements.stream()
                   .flatMap(Collection::stream)
                   .collect(Collectors.toSet());
  }

  static <T> boolean exists(final Collection<T> elements, final Predicate<T> predicate) {
    return elements.stream()
                   .filter(predicate)
                   .findAny()
                   .isPresent();
  }

  static <T> Set<T> intersection(final Set<T> set1, final Set<T> set2) {
    // Works on a copy of set1, so neither argument is modified.
    final Set<T> result = new HashSet<>(set1);
    result.retainAll(set2);

    return result;
  }
}
