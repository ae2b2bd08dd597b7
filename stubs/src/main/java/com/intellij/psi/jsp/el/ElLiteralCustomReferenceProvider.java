// Stand-in for the host: gives references for string literals of the expression language.
package com.intellij.psi.jsp.el;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public interface ElLiteralCustomReferenceProvider {
  ExtensionPointName<ElLiteralCustomReferenceProvider> EP_NAME = ExtensionPointName.create("com.intellij.javaee.el.elLiteralCustomReferenceProvider");

  boolean accept(@NotNull ELLiteralExpression expression);

  PsiReference @NotNull [] createReferences(@NotNull ELLiteralExpression expression);
}
