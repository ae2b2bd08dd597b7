package com.intellij.javascript.testing;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Test names from the test tree turned into the name pattern a test runner is started with. */
class ToolsJSTestRunnerUtilTest {
  @Test
  void testNamesBecomeRunnerPatternThatMatchesOnlyThatTest() {
    String pattern = JSTestRunnerUtil.getTestPattern(List.of("Calc (v1.2)", "adds a+b"), false);
    assertEquals("^Calc \\(v1\\.2\\) adds a\\+b$", pattern);
    Pattern regex = Pattern.compile(pattern);
    assertTrue(regex.matcher("Calc (v1.2) adds a+b").matches());
    assertFalse(regex.matcher("Calc (v1.2) adds a+b twice").find());
  }

  @Test
  void suitesDuplicatesAndEmptySelection() {
    // A suite matches its children but not a sibling sharing its prefix.
    Pattern suite = Pattern.compile(JSTestRunnerUtil.getTestPattern(List.of("A"), true));
    assertTrue(suite.matcher("A x").find());
    assertFalse(suite.matcher("A2 x").find());
    // Several tests become one alternation with duplicates dropped in first-seen order.
    assertEquals("^(B y|A x)$",
                 JSTestRunnerUtil.getTestsPattern(List.of(List.of("B", "y"), List.of("A", "x"), List.of("B", "y")), false));
    // No test selected: a pattern that matches no test name.
    assertFalse(Pattern.compile(JSTestRunnerUtil.getTestsPattern(List.of(), false)).matcher("A x").find());
    // A backslash in a name is escaped once, not again by the later characters.
    assertEquals("a\\\\\\.b", JSTestRunnerUtil.escapeJavaScriptRegexp("a\\.b"));
  }
}
