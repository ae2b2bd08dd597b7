// Stand-in for the host: the web-services plug-in's base of soft references in annotation values.
package com.intellij.ws.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;

public abstract class WSReference<T extends PsiElement> extends PsiReferenceBase<T> {
  public WSReference(@NotNull T element, boolean soft) {
    super(element, soft);
  }
}
