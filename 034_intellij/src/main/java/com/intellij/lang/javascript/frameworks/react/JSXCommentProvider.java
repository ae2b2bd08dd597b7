package com.intellij.lang.javascript.frameworks.react;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlText;

import org.jetbrains.annotations.Nullable;

/**
 * Comments in JSX: between a tag's children a block comment is written inside braces.
 */
public final class JSXCommentProvider {
  private JSXCommentProvider() {
  }

  /** Whether the element stands in the text between a JSX tag's children. */
  public static boolean isTagBodyContext(@Nullable PsiElement element) {
    return element instanceof XmlText || PsiTreeUtil.getParentOfType(element, XmlText.class) != null;
  }
}
