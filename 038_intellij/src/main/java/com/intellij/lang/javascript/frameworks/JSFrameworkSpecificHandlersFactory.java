/*
 * Frameworks register implementations of this interface per language to supply expected types.
 * Both lookups return null by default, so an implementation overrides only the one it needs.
 */
package com.intellij.lang.javascript.frameworks;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Framework-specific handlers, registered per language; their expected types come before the generic ones. */
public interface JSFrameworkSpecificHandlersFactory {
  /**
   * Implementations are registered under this name, keyed by language.
   */
  LanguageExtension<JSFrameworkSpecificHandlersFactory> EP_NAME =
    new LanguageExtension<>("JavaScript.frameworkSpecificHandlersFactory");

  /**
   * Returns the expected type of an expression of the given kind, or null when this handler knows
   * none.
   */
  default @Nullable JSType findExpectedType(@NotNull JSExpression expression, @NotNull JSExpectedTypeKind kind) {
    return null;
  }

  /**
   * Asks the same question for a parent element instead of an expression. Null means none.
   */
  default @Nullable JSType findExpectedType(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind kind) {
    return null;
  }
}
