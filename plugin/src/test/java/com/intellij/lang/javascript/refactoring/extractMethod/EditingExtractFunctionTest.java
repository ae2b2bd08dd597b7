/*
 * Drives the extract-function handler's signature generator with PSI trees built by hand, and
 * checks the head text it writes for the new function. signature wraps one introduction scope and
 * an anchor element in a JSSignatureContext that is neither ActionScript nor async, then calls fun
 * with the default settings for that scope. The helpers build elements through TestElements, and
 * each element answers only the calls in its map. Trees are linked child to parent through
 * getParent, so the generator finds the target scope and any surrounding assignment by walking up
 * from the anchor.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The head the extract-function refactoring writes for the new function in the scope it goes to: a declaration at top
 * level taking the used variables (the implicit arguments object last), a property of an object literal, and an
 * assignment to the same qualifier beside a method assigned to a qualified name, but only in a scope that holds that
 * method.
 */
class EditingExtractFunctionTest {
  /**
   * Built with an empty answer map and shared by every test as the top of each tree.
   */
  private static final JSFile FILE = TestElements.of(JSFile.class, Map.of());

  private static String signature(IntroductionScope scope, PsiElement anchor) {
    // Reports the given scope as the only introduction scope, with the anchor passed in.
    JSSignatureContext context = new JSSignatureContext() {
      @Override
      public boolean isActionScript() {
        return false;
      }

      @Override
      public boolean isAsync() {
        return false;
      }

      @Override
      public PsiElement getAnchor() {
        return anchor;
      }

      @Override
      public List<IntroductionScope> getIntroductionScopes() {
        return List.of(scope);
      }
    };
    // The settings carry the default extracted name, which is why every expected head says
    // extracted.
    return new JSExtractFunctionHandler().getSignatureGenerator()
      .fun(new DefaultJSExtractFunctionSettings(DefaultJSExtractFunctionSettings.DEFAULT_EXTRACTED_NAME, scope), context);
  }

  private static JSVariable variable(String name) {
    return TestElements.of(JSVariable.class, Map.of("getName", name));
  }

  private static PsiElement statementIn(PsiElement parent) {
    // The statement's only answer is its parent, so it serves as an anchor placed directly inside
    // the given element.
    return TestElements.of(JSExpressionStatement.class, Map.of("getParent", parent));
  }

  @Test
  void topLevelFunctionTakesTheUsedVariablesWithArgumentsLast() {
    IntroductionScope scope = new IntroductionScope(FILE, "file");
    // arguments is added first but expected last: the generator moves it behind a and b and keeps
    // the others in insertion order.
    scope.usedVars.add(variable("arguments"));
    scope.usedVars.add(variable("a"));
    scope.usedVars.add(variable("b"));
    assertEquals("function extracted(a, b, arguments)", signature(scope, statementIn(FILE)));
  }

  @Test
  void inAnObjectLiteralItIsAProperty() {
    // The literal sits under FILE, and the scope is the literal itself, so the result takes
    // property form.
    JSObjectLiteralExpression literal = TestElements.of(JSObjectLiteralExpression.class, Map.of("getParent", FILE));
    assertEquals("extracted: function()", signature(new IntroductionScope(literal, "object"), statementIn(literal)));
  }

  @Test
  void besideAMethodAssignedToAQualifiedNameItIsAssignedToTheSameQualifier() {
    // A.prototype.m = function() { <anchor> }
    JSReferenceExpression qualifier = TestElements.of(JSReferenceExpression.class, Map.of("getText", "A.prototype"));
    JSReferenceExpression name = TestElements.of(JSReferenceExpression.class, Map.of("getQualifier", qualifier));
    JSDefinitionExpression target = TestElements.of(JSDefinitionExpression.class, Map.of("getExpression", name));
    // A mutable map, so getROperand can be added once the method exists; the assignment and the
    // method point at each other.
    Map<String, Object> assignmentAnswers = new HashMap<>(Map.of("getLOperand", target, "getParent", FILE));
    JSAssignmentExpression assignment = TestElements.of(JSAssignmentExpression.class, assignmentAnswers);
    JSFunctionExpression method = TestElements.of(JSFunctionExpression.class, Map.of("getParent", assignment));
    assignmentAnswers.put("getROperand", method);
    JSBlockStatement body = TestElements.of(JSBlockStatement.class, Map.of("getParent", method));
    // The chain upward runs statement, body, method, assignment, FILE.
    PsiElement anchor = statementIn(body);

    // From the file scope, the qualifier text "A.prototype" of the assigned method's name becomes
    // the prefix of the new function.
    assertEquals("A.prototype.extracted = function()", signature(new IntroductionScope(FILE, "file"), anchor));
    // inside the method itself the function is a local one
    assertEquals("function extracted()", signature(new IntroductionScope(body, "method body"), anchor));
  }
}
