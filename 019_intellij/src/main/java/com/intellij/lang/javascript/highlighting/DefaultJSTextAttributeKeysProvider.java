/*
 * Maps each kind of symbol that semantic highlighting colors to a fixed key of JSHighlighter:
 * instance methods and fields, classes, parameters, locals and globals. It adds no style for
 * resolved elements and keeps no state, so one shared instance serves every caller.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JavaScript styles of symbols, used for every language that registers no provider of its own.
 */
public class DefaultJSTextAttributeKeysProvider implements JSTextAttributeKeysProvider {
  /**
   * Built eagerly when the class loads.
   */
  private static final DefaultJSTextAttributeKeysProvider INSTANCE = new DefaultJSTextAttributeKeysProvider();

  public static @NotNull DefaultJSTextAttributeKeysProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull TextAttributesKey getTextAttributesKeyForInstanceMethod() {
    // Instance methods and fields get the member keys, while the class key below covers the class
    // name itself.
    return JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION;
  }

  @Override
  public @NotNull TextAttributesKey getTextAttributesKeyForInstanceField() {
    return JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE;
  }

  @Override
  public @NotNull TextAttributesKey getTextAttributesKeyForClass() {
    return JSHighlighter.JS_CLASS;
  }

  @Override
  public @NotNull TextAttributesKey getAttributesKeyForParameter() {
    // Parameters, locals and globals each get their own key, so a color scheme can tell the three
    // apart.
    return JSHighlighter.JS_PARAMETER;
  }

  @Override
  public @NotNull TextAttributesKey getAttributesKeyForLocalVariable() {
    return JSHighlighter.JS_LOCAL_VARIABLE;
  }

  @Override
  public @NotNull TextAttributesKey getAttributesKeyForGlobalVariable() {
    return JSHighlighter.JS_GLOBAL_VARIABLE;
  }

  /** JavaScript has no styles beyond the shared rules. */
  @Override
  public @Nullable JSSemanticHighlightingUtil.TextAttributeKeyInfo getTextAttributeKeyInfoForResolveResult(@NotNull PsiElement resolve,
                                                                                                         @NotNull JSHighlighter highlighter) {
    return null;
  }
}
