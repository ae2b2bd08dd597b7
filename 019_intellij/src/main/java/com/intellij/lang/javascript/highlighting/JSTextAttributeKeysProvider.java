package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text styles that semantic highlighting gives the symbols of one language (registered per
 * language); a language without one gets {@link DefaultJSTextAttributeKeysProvider}.
 */
public interface JSTextAttributeKeysProvider {
  LanguageExtension<JSTextAttributeKeysProvider> INSTANCE = new LanguageExtension<>("JavaScript.textAttributeKeysProvider");

  @NotNull TextAttributesKey getTextAttributesKeyForInstanceMethod();

  @NotNull TextAttributesKey getTextAttributesKeyForInstanceField();

  @NotNull TextAttributesKey getTextAttributesKeyForClass();

  @NotNull TextAttributesKey getAttributesKeyForParameter();

  @NotNull TextAttributesKey getAttributesKeyForLocalVariable();

  @NotNull TextAttributesKey getAttributesKeyForGlobalVariable();

  /**
   * The language's own style for a resolved element the shared rules leave open, or null when the
   * language adds none.
   */
  @Nullable JSSemanticHighlightingUtil.TextAttributeKeyInfo getTextAttributeKeyInfoForResolveResult(@NotNull PsiElement resolve,
                                                                                                  @NotNull JSHighlighter highlighter);
}
