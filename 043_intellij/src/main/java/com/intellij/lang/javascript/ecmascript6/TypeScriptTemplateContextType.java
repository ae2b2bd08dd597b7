/*
 * Live-template context named "TypeScript": it matches an offset whose nearest enclosing file or
 * embedded JavaScript block, starting from the element at that offset, has the TypeScript
 * language.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTemplateContextType extends TemplateContextType {

  public TypeScriptTemplateContextType() {
    super("TypeScript", "TypeScript");
  }

  public boolean isInContext(@NotNull final PsiFile file, final int offset) {
    final PsiElement element = file.findElementAt(offset);
    // An offset with no element, or no such container, yields false.
    final NavigatablePsiElement container = element != null ? PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class, JSEmbeddedContent.class) : null;
    return container != null && container.getLanguage() == JavaScriptSupportLoader.TYPESCRIPT;
  }
}
