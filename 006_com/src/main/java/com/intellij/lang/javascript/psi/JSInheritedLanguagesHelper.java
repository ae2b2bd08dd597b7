package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the languages built on JavaScript do with JavaScript code: how PSI is made from text in
 * their context, and which JavaScript checks apply to them.
 */
public final class JSInheritedLanguagesHelper {
  private static final ConfigurableProvider DEFAULT_PROVIDER = new ConfigurableProvider();

  private JSInheritedLanguagesHelper() {
  }

  /** The provider for the language of the context. */
  @NotNull
  public static ConfigurableProvider getConfigurableProvider(@NotNull PsiElement context) {
    return DEFAULT_PROVIDER;
  }

  /** Whether parentheses that can be dropped are reported for the element. */
  public static boolean isRemoveUnnecessaryParenthesesEnabled(@NotNull PsiElement element) {
    return getConfigurableProvider(element).isRemoveUnnecessaryParenthesesEnabled(element);
  }

  /** Whether a call of a constructor without new is a fault in the language of the call. */
  public static boolean constructorCallWithoutNewActual(@NotNull JSCallExpression call) {
    return getConfigurableProvider(call).constructorCallWithoutNewActual(call);
  }

  /** Makes PSI from text and answers the checks, the way plain JavaScript does. */
  public static class ConfigurableProvider {
    /** The first expression parsed from the text in the language of the context, or null. */
    @Nullable
    public JSExpression createExpressionFromText(@NotNull String text, @NotNull PsiElement context) {
      return JSChangeUtil.createStatementPsiFromTextWithContext(text, context, JSExpression.class);
    }

    /** A parameter or variable item made from the text; null leaves it to the generic parsing. */
    @Nullable
    public PsiElement createParameterOrVariableItem(@NotNull String text, @NotNull PsiElement context) {
      return null;
    }

    public boolean isRemoveUnnecessaryParenthesesEnabled(@NotNull PsiElement element) {
      return true;
    }

    public boolean constructorCallWithoutNewActual(@NotNull JSCallExpression call) {
      return true;
    }
  }
}
