/*
 * Checks the NaN-comparison inspection, found among the registered local inspections, by sending
 * hand-built binary expressions through its visitor and comparing the reported texts. It also
 * checks the names of the isNaN quick fix. ref builds an unqualified reference whose text and
 * reference name are the same string. binary joins two operands with an operator token.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JSComparisonWithNaNInspectionTest {
  /**
   * The text and the reference name are the same string, and there is no qualifier. So
   * ref("Number.NaN") is an unqualified reference whose name is the whole dotted text, not NaN.
   */
  private static JSExpression ref(String text) {
    // A HashMap, because the null qualifier would be rejected by Map.of.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getText", text);
    answers.put("getQualifier", null);
    answers.put("getReferenceName", text);
    return TestElements.of(JSReferenceExpression.class, answers);
  }

  private static JSBinaryExpression binary(JSExpression left, IElementType sign, JSExpression right) {
    // A HashMap, so that an operand may be null.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getOperationSign", sign);
    answers.put("getLOperand", left);
    answers.put("getROperand", right);
    return TestElements.of(JSBinaryExpression.class, answers);
  }

  /** The problem texts the descriptor's inspection reports for each expression. */
  private static List<String> problems(JSBinaryExpression... expressions) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSComparisonWithNaNInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSComparisonWithNaNInspection.class::isInstance)
      .map(JSComparisonWithNaNInspection.class::cast).findFirst().orElseThrow();
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    JSElementVisitor visitor = (JSElementVisitor)inspection.buildVisitor(holder, true);
    // Each expression is visited once in argument order, so the texts returned line up with the
    // arguments that were reported.
    for (JSBinaryExpression expression : expressions) visitor.visitJSBinaryExpression(expression);
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  @Test
  void reportsEqualityWithNaNOnEitherSide() {
    // The === and == comparisons give "always false", and != and !== give "always true". NaN
    // appears on the left in two cases and on the right in two.
    assertEquals(List.of("Comparison with NaN is always false", "Comparison with NaN is always true",
                         "Comparison with NaN is always false", "Comparison with NaN is always true"),
                 problems(binary(ref("x"), JSTokenTypes.EQEQEQ, ref("NaN")), binary(ref("NaN"), JSTokenTypes.NE, ref("x")),
                          binary(ref("NaN"), JSTokenTypes.EQEQ, ref("y")), binary(ref("y"), JSTokenTypes.NEQEQ, ref("NaN"))));
  }

  @Test
  void leavesOtherOperatorsAndOtherNaNsAlone() {
    // Its text is NaN but it is not a JSReferenceExpression, so matching text alone must not
    // trigger a report.
    JSExpression notAReference = TestElements.of(JSExpression.class, Map.of("getText", "NaN"));
    // Less-than is not an equality operator, the reference name Number.NaN is not NaN, the
    // non-reference operand is rejected, and a null right operand must be passed over without a
    // report or an exception.
    assertEquals(List.of(), problems(binary(ref("x"), JSTokenTypes.LT, ref("NaN")),
                                     binary(ref("Number.NaN"), JSTokenTypes.EQEQEQ, ref("x")),
                                     binary(notAReference, JSTokenTypes.EQEQ, ref("x")),
                                     binary(ref("x"), JSTokenTypes.EQEQ, null)));
  }

  @Test
  void theFixNamesTheNegatedCallForNotEquals() {
    // The flag chooses the negated call, the one that fits the not-equal operators.
    assertEquals("Replace with '!isNaN()' call", new JSComparisonWithNaNInspection.JSReplaceWithIsNaNCallQuickFix(true).getName());
    assertEquals("Replace with 'isNaN()' call", new JSComparisonWithNaNInspection.JSReplaceWithIsNaNCallQuickFix(false).getName());
  }
}
