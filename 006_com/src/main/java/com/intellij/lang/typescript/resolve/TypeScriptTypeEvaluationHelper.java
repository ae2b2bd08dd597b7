/*
 * Supplies TypeScript behavior to the shared type evaluation: types are always taken from type
 * guards, and guard checks use TypeScript's guard implementation.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluationHelper extends JSTypeEvaluationHelper {

  /**
   * A single shared instance; the class holds no fields of its own.
   */
  public static final TypeScriptTypeEvaluationHelper INSTANCE = new TypeScriptTypeEvaluationHelper();

  @Override
  protected boolean shouldGetTypeFromTypeGuard(@NotNull JSEvaluateContext context) {
    // Returns true whatever the context, so guard narrowing applies in every evaluation.
    return true;
  }

  @NotNull
  @Override
  protected JSTypeGuardChecker createGuard(@NotNull JSReferenceExpression reference,
                                           @Nullable JSType startType,
                                           @Nullable PsiElement resolveElement) {
    // The reference, start type and resolved element are passed on unchanged, nulls included.
    return TypeScriptTypeGuard.createTypeScriptTypeGuard(reference, startType, resolveElement);
  }
}
