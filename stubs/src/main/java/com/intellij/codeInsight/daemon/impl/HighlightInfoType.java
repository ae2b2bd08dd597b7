// Stand-in for the host: the kind of a highlighting, which gives its severity.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HighlightInfoType {
  HighlightInfoType ERROR = new HighlightInfoTypeImpl(HighlightSeverity.ERROR);
  HighlightInfoType WARNING = new HighlightInfoTypeImpl(HighlightSeverity.WARNING);
  HighlightInfoType WEAK_WARNING = new HighlightInfoTypeImpl(HighlightSeverity.WEAK_WARNING);
  HighlightInfoType INFORMATION = new HighlightInfoTypeImpl(HighlightSeverity.INFORMATION);
  /** The severity of symbol-type colouring: just above plain information. */
  HighlightSeverity SYMBOL_TYPE_SEVERITY = new HighlightSeverity("SYMBOL_TYPE_SEVERITY", HighlightSeverity.INFORMATION.myVal + 1);

  @NotNull
  HighlightSeverity getSeverity(@Nullable PsiElement psiElement);

  class HighlightInfoTypeImpl implements HighlightInfoType {
    private final HighlightSeverity mySeverity;

    public HighlightInfoTypeImpl(@NotNull HighlightSeverity severity) {
      mySeverity = severity;
    }

    @Override
    public @NotNull HighlightSeverity getSeverity(@Nullable PsiElement psiElement) {
      return mySeverity;
    }

    /** No colour key is kept here. */
    public @Nullable com.intellij.openapi.editor.colors.TextAttributesKey getAttributesKey() {
      return null;
    }
  }
}
