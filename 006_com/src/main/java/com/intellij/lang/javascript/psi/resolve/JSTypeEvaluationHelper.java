/*
 * Narrows a type by consulting type guards at a reference expression. The three-argument
 * getGuardedTypeByEvaluateContext picks the resolved element and passes it on to the four-argument
 * form. That form checks its preconditions, unwraps merged TypeScript elements and asks
 * getTypeFromTypeGuard, which builds a checker through createGuard only when guarding is
 * available. Subclasses can override when guards apply and which checker is used; DEFAULT is a
 * shared instance of the base behaviour.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JavaScriptTypeGuard;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluationHelper {
  public static final JSTypeEvaluationHelper DEFAULT = new JSTypeEvaluationHelper();

  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    // The base helper always hands out the TypeScript generic types evaluator.
    return TypeScriptGenericTypesEvaluator.getInstance();
  }

  @Nullable
  @Contract("!null,_,_ -> !null")
  protected JSType getGuardedTypeByEvaluateContext(@Nullable JSType type,
                                                   @NotNull JSEvaluateContext context,
                                                   @Nullable PsiElement source) {
    PsiElement resolvedElement = context.getSource();
    // The context's own source wins. A given source is used only when it is valid and is not the
    // explicit-type marker element.
    if (resolvedElement == null && source != null && source != JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT && source.isValid()) {
      resolvedElement = source;
    }
    return getGuardedTypeByEvaluateContext(type, context, resolvedElement, context.getProcessedExpression());
  }

  @Nullable
  @Contract("!null,_,_,_ -> !null")
  protected JSType getGuardedTypeByEvaluateContext(@Nullable final JSType type, @NotNull final JSEvaluateContext context,
                                                   @Nullable PsiElement resolvedElement,
                                                   @Nullable final JSReferenceExpression processedExpression) {
    // Guards are consulted only when a resolved element and a reference are both present, the
    // subclass check passes, and no context elements are pending; in every other case the type
    // comes back unchanged.
    if (resolvedElement != null &&
        processedExpression != null &&
        shouldGetTypeFromTypeGuard(context) &&
        context.isJSElementsToApplyEmpty()) {
      PsiElement namedCandidate = resolvedElement;
      if (resolvedElement instanceof TypeScriptMergedTypeImplicitElement) {
        // A merged implicit element is replaced by its explicit element when it has one, but the
        // original element is still passed on as the resolved element.
        namedCandidate = ObjectUtils.chooseNotNull(((TypeScriptMergedTypeImplicitElement)resolvedElement).getExplicitElement(), resolvedElement);
      }
      JSType guardType = getTypeFromTypeGuard(namedCandidate, processedExpression, type, resolvedElement);
      // A null guard result falls back to the input type, which keeps the contract that a non-null
      // input gives a non-null output.
      return guardType == null ? type : guardType;
    }
    return type;
  }

  protected boolean shouldGetTypeFromTypeGuard(@NotNull JSEvaluateContext context) {
    // By default guards are used only when AST access is allowed.
    return context.isAstAccessAllowed();
  }

  @Nullable
  public JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement, @Nullable JSReferenceExpression expression,
                                     @Nullable JSType preprocessedType, @Nullable PsiElement resolvedElement) {
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, preprocessedType, namedElement)) {
      return createGuard(expression, preprocessedType, resolvedElement).getNarrowedType();
    }
    // When no guard applies, the preprocessed type is returned unchanged.
    return preprocessedType;
  }

  @NotNull
  protected JSTypeGuardChecker createGuard(@NotNull JSReferenceExpression reference, @Nullable JSType startType,
                                           @Nullable PsiElement resolveElement) {
    return new JavaScriptTypeGuard(reference, startType, resolveElement);
  }
}
