/*
 * Checks the intention that turns a named JavaScript function into a function-valued variable,
 * using the instance the plugin registry creates for the intention-action extension point. Each
 * check builds a fake name token whose parent is a fake ECMAScript 6 function and asks isAvailable
 * on it. After an availability check it reads getText, whose wording depends on the element last
 * checked.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The named-function-to-expression intention as the descriptor joins it. */
class EditingNamedToFunctionExpressionTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * Walks every extension registered under the intention-action point, instantiates each one
   * through the registry and keeps the first of this class; orElseThrow fails the test when none
   * is registered.
   */
  private static JSNamedToFunctionExpressionIntention intention() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.intentionAction").stream().map(registry::getInstance)
      .filter(JSNamedToFunctionExpressionIntention.class::isInstance)
      .map(JSNamedToFunctionExpressionIntention.class::cast).findFirst().orElseThrow();
  }

  /** The name token of an ECMAScript 6 function of the given kind and answers. */
  private static PsiElement nameOf(Class<? extends JSFunction> type, JSFunction.FunctionKind kind, Map<String, Object> more) {
    // The defaults go into a mutable copy so that putAll can override them or add to them, as the
    // generator case does by adding isGenerator.
    Map<String, Object> answers = new HashMap<>(Map.of("getName", "f", "getKind", kind, "getLanguage", JavaScriptSupportLoader.ECMA_SCRIPT_6));
    answers.putAll(more);
    JSFunction function = TestElements.of(type, answers);
    // The intention is handed this leaf, not the function; the function is reached only as the
    // leaf's parent.
    return TestElements.of(PsiElement.class, Map.of("isValid", true, "isWritable", true, "getParent", function));
  }

  @Test
  void simpleDeclarationBecomesAnArrowFunctionUnlessItIsAGenerator() {
    JSNamedToFunctionExpressionIntention intention = intention();
    assertTrue(intention.isAvailable(PROJECT, null, nameOf(JSFunctionDeclaration.class, JSFunction.FunctionKind.SIMPLE, Map.of())));
    // getText is read after isAvailable because the label is chosen by the last availability
    // check, not fixed per intention.
    assertEquals("Convert to an arrow function variable", intention.getText());

    // a generator has no arrow form: it becomes a function expression
    assertTrue(intention.isAvailable(PROJECT, null, nameOf(JSFunctionDeclaration.class, JSFunction.FunctionKind.SIMPLE,
                                                           Map.of("isGenerator", true))));
    assertEquals("Convert to a function expression", intention.getText());
  }

  @Test
  void accessorsAndExpressionsOutsideADefaultExportAreNotOffered() {
    JSNamedToFunctionExpressionIntention intention = intention();
    // A getter declaration and a plain function expression are both refused, so no label is read
    // for them.
    assertFalse(intention.isAvailable(PROJECT, null, nameOf(JSFunctionDeclaration.class, JSFunction.FunctionKind.GETTER, Map.of())));
    assertFalse(intention.isAvailable(PROJECT, null, nameOf(JSFunctionExpression.class, JSFunction.FunctionKind.SIMPLE, Map.of())));
  }
}
