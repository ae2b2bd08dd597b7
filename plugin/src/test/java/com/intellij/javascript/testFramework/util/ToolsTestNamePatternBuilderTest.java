/*
 * Checks how JSTestNamePatternBuilder turns a test name expression into a JSTestNamePattern made
 * of literal pieces and run-time ranges. Each case wraps a JasmineSpecStructure around a call
 * whose method expression is the given table expression. The each flag says whether the test is
 * table-driven. A plain call as the table gives printf-style placeholders, and a tagged template
 * gives $-column placeholders.
 */
package com.intellij.javascript.testFramework.util;

import com.intellij.javascript.testFramework.jasmine.JasmineSpecStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ToolsTestNamePatternBuilderTest {
  /**
   * The table expression is given as the call's method expression, so the builder learns the kind
   * of table through getMethodExpression.
   */
  private static JSTestNamePattern build(boolean each, JSExpression tableCall, JSExpression name) {
    JSCallExpression call = TestElements.of(JSCallExpression.class, Map.of("getMethodExpression", tableCall));
    return new JSTestNamePatternBuilder(each, new JasmineSpecStructure("spec", call, null)).build(name);
  }

  /**
   * Answers getValue with the raw name and getText with the name in single quotes, as the literal
   * would read in source.
   */
  private static JSLiteralExpression string(String value) {
    return TestElements.of(JSLiteralExpression.class, Map.of("getValue", value, "getText", "'" + value + "'"));
  }

  @Test
  void plainNameStaysLiteralEvenWithPlaceholders() {
    // With each false, %i is not a placeholder, so the whole name is one literal.
    JSTestNamePattern pattern = build(false, TestElements.of(JSCallExpression.class, Map.of()), string("adds %i"));
    assertEquals(JSTestNamePattern.literalPattern("adds %i"), pattern);
  }

  @Test
  void arrayTableNameHasPrintfPlaceholdersAndPercentEscape() {
    // Traced: %i and %s each become a run-time range, %% collapses to one %, and $a stays literal
    // because an array table has no named columns.
    JSTestNamePattern pattern = build(true, TestElements.of(JSCallExpression.class, Map.of()), string("%i + %s is 100%% $a"));
    assertEquals(List.of(JSTestNamePattern.anyRange("%i"), new JSTestNamePattern.Literal(" + "), JSTestNamePattern.anyRange("%s"),
                         new JSTestNamePattern.Literal(" is 100% $a")), pattern.getRanges());
  }

  @Test
  void templateTableNameHasColumnPlaceholders() {
    // With a template table, $a.b and $c become ranges, which toString shows as ${...}, while %s
    // stays literal.
    JSTestNamePattern pattern = build(true, TestElements.of(ES6TaggedTemplateExpression.class, Map.of()), string("$a.b plus $c is 5%s"));
    assertEquals("${$a.b} plus ${$c} is 5%s", pattern.toString());
  }

  @Test
  void unknownExpressionIsOneRunTimePiece() {
    // An expression that is not a literal becomes one range holding its text; the same call serves
    // as both the table and the name.
    JSExpression call = TestElements.of(JSCallExpression.class, Map.of("getText", "name()"));
    assertEquals(JSTestNamePattern.pattern(JSTestNamePattern.anyRange("name()")), build(false, call, call));
  }
}
