package com.intellij.lang.javascript.dialects;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The handlers a JavaScript dialect brings to the editor; a dialect without a factory of its own
 * gets the shared default one.
 */
public class JSHandlersFactory {
  public static final LanguageExtension<JSHandlersFactory> EP_NAME = new LanguageExtension<>("JavaScript.handlersFactory");

  private static final JSHandlersFactory DEFAULT_INSTANCE = new JSHandlersFactory();

  @NotNull
  public static JSHandlersFactory forLanguage(@Nullable Language dialect) {
    JSHandlersFactory factory = dialect != null ? EP_NAME.forLanguage(dialect) : null;
    return factory != null ? factory : DEFAULT_INSTANCE;
  }

  /** The factory of the dialect the element is written in. */
  @NotNull
  public static JSHandlersFactory forElement(@NotNull com.intellij.psi.PsiElement element) {
    return forLanguage(com.intellij.lang.javascript.DialectDetector.languageDialectOfElement(element));
  }

  /** The class of the code-style settings of the dialect. */
  @NotNull
  public Class<? extends JSCodeStyleSettings> getCodeStyleSettingsClass() {
    return JSCodeStyleSettings.class;
  }

  /** The factories of the kinds of import the dialect offers at the place; the default dialect offers none. */
  @NotNull
  public java.util.List<com.intellij.lang.javascript.modules.imports.JSImportExecutorFactory> createImportFactories(@NotNull com.intellij.psi.PsiElement place) {
    return java.util.Collections.emptyList();
  }
}
