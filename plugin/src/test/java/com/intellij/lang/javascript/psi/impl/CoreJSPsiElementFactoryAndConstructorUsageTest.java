/*
 * Checks two things on elements built with TestElements.of from maps of method names to answers.
 * First, when text yields nothing in the context element's language, the JavaScript PSI factory
 * fails with an AssertionError. For an expression, that error names the requested class, the text
 * and the language. Second, the potentially-invalid-constructor inspection, taken from the
 * registered local inspections, reports a call to Foo made without new when Foo uses this and
 * declares no return type. constructorProblems links a function, a resolve result, a reference and
 * a call so that the call's callee resolves to the function. It then runs the inspection's visitor
 * on that one call.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.inspections.JSPotentiallyInvalidConstructorUsageInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.ResolveResult;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The factory that makes JavaScript PSI from text in the language of a context element, and the inspection it unblocked. */
class CoreJSPsiElementFactoryAndConstructorUsageTest {
  /**
   * A language used only as the context's language, so the factory is asked to parse the text in
   * it and gets no element back.
   */
  private static final Language UNPARSED = new Language("Unparsed") { };

  @Test
  void textThatYieldsNothingInTheContextLanguageFailsNamingTheTextAndLanguage() {
    // The context's only answer is getLanguage, and that language is the one the factory parses
    // the text in.
    PsiElement context = TestElements.of(JSElement.class, Map.of("getLanguage", UNPARSED));
    AssertionError expression =
      assertThrows(AssertionError.class, () -> JSPsiElementFactory.createJSExpression("Foo(1)", context, JSNewExpression.class));
    // The expected message gives the class name, then the text, then the language, with "Unparsed"
    // appearing twice.
    assertEquals("cannot create a " + JSNewExpression.class.getName() + " from text: Foo(1); language: Unparsed, Unparsed",
                 expression.getMessage());
    // Statements and comments fail the same way; for them only the exception type is checked.
    assertThrows(AssertionError.class, () -> JSPsiElementFactory.createJSStatement("var a", context));
    assertThrows(AssertionError.class, () -> JSPsiElementFactory.createPsiComment("// a", context));
    // a type is not checked for null first: the failure tells that no element was made
    AssertionError type = assertThrows(AssertionError.class, () -> JSPsiElementFactory.createTypeScriptType("string", context));
    // Only the tail of the message is fixed, so the wording before it may change without breaking
    // the test.
    assertTrue(type.getMessage().endsWith("but created: [psi is null]"), type.getMessage());
  }

  /**
   * Returns the description templates of the problems reported for a single call Foo(...) whose
   * callee resolves to a function named Foo. functionUsesThis sets whether that function reads
   * this. A non-null returnTypeElement stands for a declared return type.
   */
  private static List<String> constructorProblems(boolean functionUsesThis, Object returnTypeElement) {
    Map<String, Object> functionAnswers = new HashMap<>();
    functionAnswers.put("getName", "Foo");
    functionAnswers.put("isReferencesThis", functionUsesThis);
    functionAnswers.put("getReturnTypeElement", returnTypeElement);
    JSFunction function = TestElements.of(JSFunction.class, functionAnswers);
    ResolveResult result = new ResolveResult() {
      @Override
      public PsiElement getElement() {
        return function;
      }

      @Override
      public boolean isValidResult() {
        return true;
      }
    };
    // The call is built from callAnswers before the map holds its method expression. That entry is
    // put in once the reference exists, so the call and the reference can point at each other.
    Map<String, Object> callAnswers = new HashMap<>();
    JSCallExpression call = TestElements.of(JSCallExpression.class, callAnswers);
    Map<String, Object> refAnswers = new HashMap<>();
    refAnswers.put("getReferenceName", "Foo");
    refAnswers.put("getText", "Foo");
    refAnswers.put("getParent", call);
    // Both resolve paths lead to the same function: multiResolve through one result that says it
    // is valid, and resolve directly.
    refAnswers.put("multiResolve", new ResolveResult[]{result});
    refAnswers.put("resolve", function);
    JSReferenceExpression reference = TestElements.of(JSReferenceExpression.class, refAnswers);
    callAnswers.put("getMethodExpression", reference);

    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // If the inspection is not among the registered local inspections, orElseThrow fails the test
    // with NoSuchElementException.
    JSPotentiallyInvalidConstructorUsageInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSPotentiallyInvalidConstructorUsageInspection.class::isInstance)
      .map(JSPotentiallyInvalidConstructorUsageInspection.class::cast).findFirst().orElseThrow();
    // The holder is made for the default project with no file; the last argument marks the run as
    // on the fly.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    ((JSElementVisitor)inspection.buildVisitor(holder, true)).visitJSCallExpression(call);
    // Templates come in the order the holder received them, one per reported problem.
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  @Test
  void anUpperCaseFunctionUsingThisCalledWithoutNewIsReportedUnlessItDeclaresItsReturnType() {
    // Only the case where the function uses this and has no return type element is reported. Not
    // using this, or having any return type element, even one with no answers, leaves the list
    // empty.
    assertEquals(List.of("Constructor called without 'new'"), constructorProblems(true, null));
    assertEquals(List.of(), constructorProblems(false, null));
    assertEquals(List.of(), constructorProblems(true, TestElements.of(JSElement.class, Map.of())));
  }
}
