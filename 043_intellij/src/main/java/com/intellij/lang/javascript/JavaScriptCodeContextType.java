package com.intellij.lang.javascript;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The live-template context of JavaScript code: the innermost file or embedded JavaScript block at the offset is in
 * JavaScript or one of its dialects. The base of the JavaScript dialects' own contexts.
 */
public class JavaScriptCodeContextType extends TemplateContextType {
  public JavaScriptCodeContextType() {
    super("JAVA_SCRIPT", "JavaScript");
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    Language language = getLanguage(file, offset);
    return language != null && language.isKindOf(JavascriptLanguage.INSTANCE);
  }

  /** The language of the innermost file or embedded JavaScript block at the offset; null where no element is. */
  @Nullable
  public static Language getLanguage(@NotNull PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    PsiElement container = element != null ? PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class, JSEmbeddedContent.class) : null;
    return container != null ? container.getLanguage() : null;
  }
}
