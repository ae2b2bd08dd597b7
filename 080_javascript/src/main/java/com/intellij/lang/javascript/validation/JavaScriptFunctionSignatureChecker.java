/*
 * Checks each call argument against its parameter's type. Before the compare, the parameter type
 * is specialized by any generic bindings found on the call's qualifier. The result goes to the
 * shared type checker, which reports an argument type mismatch.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public abstract class JavaScriptFunctionSignatureChecker extends JSFunctionSignatureChecker {

  public JavaScriptFunctionSignatureChecker(final JSTypeChecker typeChecker) {
    super(typeChecker);
  }

  @Override
  protected void checkCallArgumentType(JSParameter p, JSExpression expression, JSCallExpression node, JSFunction resolveResult) {
    // Specializes the parameter type first, so a generic parameter is compared against the type
    // bound by the qualifier rather than its raw declaration.
    JSType type = addGenericTypesFromCall(p.getType(), node, resolveResult);
    // Only parameters of physical functions are passed as fix targets; for other functions no
    // change-type fix is offered.
    JSParameter elementToChangeType = resolveResult.isPhysical() ? p : null;
    myTypeChecker.checkExpressionIsAssignableToType(expression, type, "javascript.argument.type.mismatch", elementToChangeType);
  }

  @Override
  @Contract("!null, _, _ -> !null")
  @Nullable
  protected JSType addGenericTypesFromCall(@Nullable JSType type, JSCallExpression callExpression, PsiElement resolveResult) {
    // The type changes only when the callee is a qualified reference, such as the obj part of
    // obj.m(x); a null type or an unqualified call returns the input unchanged, which keeps the
    // contract that non-null in gives non-null out.
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (type != null && methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier_2();
      if (qualifier != null) {
        type = JSGenericTypesEvaluator.getInstance().evaluateGenericsFromQualifier(type, qualifier);
      }
    }
    return type;
  }
}
