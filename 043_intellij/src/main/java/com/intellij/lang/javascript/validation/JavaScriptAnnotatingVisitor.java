/*
 * Checks, for plain JavaScript, that each call argument fits the declared type of its parameter,
 * after resolving generic types from the call.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.psi.PsiElement;

public class JavaScriptAnnotatingVisitor extends JSAnnotatingVisitor {
  public JavaScriptAnnotatingVisitor() {
  }

  public JavaScriptAnnotatingVisitor(PsiElement psiElement, AnnotationHolder holder) {
    super(psiElement, holder);
  }

  /**
   * Returns this subclass, so that new visitor instances keep these overrides.
   */
  @Override
  public JSAnnotatingVisitor newInstance() {
    return new JavaScriptAnnotatingVisitor();
  }

  @Override
  protected void checkCallArgumentType(JSParameter parameter, JSExpression expression, JSCallExpression callExpression, JSFunction resolveResult) {
      if (parameter.getType() == null) return; // only a parameter that has a type is checked
      // The parameter's declared type is first specialised with generic arguments taken from the
      // call.
      JSType type = addGenericTypesFromCall(parameter.getType(), callExpression, resolveResult);
      // A parameter is passed as the element whose type may be changed only when the resolved
      // function is physical; otherwise null is passed.
      JSParameter elementToChangeType = resolveResult.isPhysical() ? parameter:null;
      ValidateTypesUtil.checkExpressionIsAssignableToType(expression, type, myHolder, callExpression.getContainingFile(),
                                                          "javascript.argument.type.mismatch", elementToChangeType);
  }

  @Override
  protected JSType addGenericTypesFromCall(JSType type, JSCallExpression callExpression, PsiElement resolveResult) {
    // Generics are evaluated against the call's method expression, using the evaluator chosen for
    // this call.
    type = JSGenericTypesEvaluator.getEvaluator(callExpression).evaluateGenerics(type, callExpression.getMethodExpression(), null);
    return type;
  }
}
