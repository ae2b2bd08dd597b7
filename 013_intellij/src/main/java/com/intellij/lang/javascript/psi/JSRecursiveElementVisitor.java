package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** A JavaScript visitor that visits the children of each element after the element itself. */
public class JSRecursiveElementVisitor extends JSElementVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    super.visitElement(element);
    element.acceptChildren(this);
  }
}
