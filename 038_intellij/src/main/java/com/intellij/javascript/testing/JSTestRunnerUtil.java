/*
 * Builds regular expressions that match JavaScript test or suite full names. A name path such as
 * [suite, test 1] is escaped and joined with spaces. Several paths become an alternation, and the
 * result is anchored at the start and, for a single test, at the end. A joiner overload lets the
 * caller supply the name joining and the anchoring.
 */
package com.intellij.javascript.testing;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTestRunnerUtil {

  private static final String NAME_SEP = " ";

  private JSTestRunnerUtil() {
  }

  @NotNull
  public static String getTestPattern(@NotNull List<String> testNames, boolean suite) {
    return getTestsPattern(Collections.singletonList(testNames), suite);
  }

  @NotNull
  public static String getTestsPattern(@NotNull Collection<List<String>> testNamesCollection, boolean suite) {
    // Repeated name paths are removed only when there is more than one. The LinkedHashSet keeps
    // the caller's order, so [[a],[b],[a]] gives "^(a|b)$".
    if (testNamesCollection.size() > 1) {
      testNamesCollection = new LinkedHashSet<>(testNamesCollection);
    }
    List<String> patterns = ContainerUtil.map(
      testNamesCollection,
      testNames -> StringUtil.join(ContainerUtil.map(testNames, name -> escapeJavaScriptRegexp(name)), NAME_SEP)
    );
    // With no name paths, "$^" is returned, which an end followed by a start can never match in a
    // non-empty name.
    if (patterns.isEmpty()) {
      // unmatched anything regex
      return "$^";
    }

    String pattern;
    if (patterns.size() == 1) {
      pattern = patterns.get(0);
    } else {
      pattern = "(" + StringUtil.join(patterns, "|") + ")";
    }
    // A test must match the full name, so [s, t] gives "^s t$". A suite ends with the separator
    // instead, so "^s " matches every test whose name starts with s followed by a space.
    return "^" + pattern + (suite ? NAME_SEP : "$");
  }

  /** As {@link #getTestsPattern(Collection, boolean)}, with the escaping, joining and ends of the joiner. */
  @NotNull
  public static String getTestsPattern(@NotNull Collection<List<String>> testNamesCollection,
                                       @NotNull JSTestNamePatternComponentJoiner joiner, boolean suite) {
    if (testNamesCollection.size() > 1) {
      testNamesCollection = new LinkedHashSet<>(testNamesCollection);
    }
    List<String> patterns = ContainerUtil.map(testNamesCollection, testNames -> joiner.joinNames(testNames));
    if (patterns.isEmpty()) {
      return "$^";
    }
    String pattern = patterns.size() == 1 ? patterns.get(0) : "(" + StringUtil.join(patterns, "|") + ")";
    return joiner.complete(pattern, suite);
  }

  /** The pattern of the test or suite of the file with the names, as written (no name of the file is looked up here). */
  @NotNull
  public static String buildTestNamesPattern(@NotNull com.intellij.openapi.project.Project project, @NotNull String testFilePath,
                                             @NotNull List<String> testNames, @NotNull JSTestNamePatternComponentJoiner joiner,
                                             boolean suite) {
    return getTestsPattern(Collections.singletonList(testNames), joiner, suite);
  }

  @NotNull
  public static String escapeJavaScriptRegexp(@NotNull String str) {
    // Backslash comes first in the list. If it came later, the backslashes already added before
    // other characters would be escaped again.
    return escapeJavaScriptRegexp(str, "\\.?*+^$[](){}|");
  }

  @NotNull
  public static String escapeJavaScriptRegexp(@NotNull String str, @NotNull String charsToEscape) {
    for (int i = 0; i < charsToEscape.length(); i++) {
      char ch = charsToEscape.charAt(i);
      // Each character is replaced across the whole string, one pass per character. With the
      // default list, "a.b(c)" becomes "a\.b\(c\)".
      str = str.replace(String.valueOf(ch), "\\" + ch);
    }
    return str;
  }

}
