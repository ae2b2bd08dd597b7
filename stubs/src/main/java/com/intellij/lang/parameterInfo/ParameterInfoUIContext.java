// Stand-in for the host: draws one item of the parameter info.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public interface ParameterInfoUIContext {
  /** Shows the text with the given range highlighted and returns the text shown. */
  String setupUIComponentPresentation(@NotNull String text, int highlightStartOffset, int highlightEndOffset, boolean isDisabled,
                                      boolean strikeout, boolean isDisabledBeforeHighlight, Color background);

  boolean isUIComponentEnabled();

  int getCurrentParameterIndex();

  PsiElement getParameterOwner();

  Color getDefaultParameterColor();
}
