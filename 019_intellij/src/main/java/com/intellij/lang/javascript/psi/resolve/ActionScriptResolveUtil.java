package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolve rules that only ActionScript code has. */
public final class ActionScriptResolveUtil {
  private ActionScriptResolveUtil() {
  }

  /** The name as the class declares it; names carry no internal form here, so it is returned as is. */
  public static @Nullable String replaceInternalName(@Nullable String name) {
    return name;
  }

  /** Whether the function is the accessor the language makes implicitly for the field; none is made here. */
  public static boolean fieldIsImplicitAccessorMethod(@NotNull JSFunction function, @NotNull JSVariable field) {
    return false;
  }

  /** Whether the function is the one an MXML event attribute's code is wrapped in; no such wrappers are made here. */
  public static boolean isAnonymousEventHandler(@NotNull com.intellij.lang.javascript.psi.JSFunctionExpression function) {
    return false;
  }

  /** The function's result for the anonymous event handler the element sits in; null when it sits in none. */
  public static <T> @Nullable T computeIfInsideAnonymousEventHandler(@NotNull PsiElement element,
                                                                      @NotNull com.intellij.util.Function<com.intellij.lang.javascript.psi.JSFunctionExpression, T> function) {
    com.intellij.lang.javascript.psi.JSFunctionExpression handler =
      com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, com.intellij.lang.javascript.psi.JSFunctionExpression.class);
    return handler != null && isAnonymousEventHandler(handler) ? function.fun(handler) : null;
  }

  /** True ends the function's walk of its outer declarations; no ActionScript precondition ends it here. */
  public static boolean checkProcessFunctionPreconditions(@NotNull JSFunction function,
                                                          @NotNull PsiScopeProcessor processor,
                                                          @NotNull ResolveState state,
                                                          @NotNull PsiElement place) {
    return false;
  }
}
