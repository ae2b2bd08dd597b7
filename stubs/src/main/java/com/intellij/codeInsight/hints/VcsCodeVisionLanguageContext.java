// Stand-in for the host: a language's say in which elements get version-control code vision.
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.awt.event.MouseEvent;

public interface VcsCodeVisionLanguageContext {
  boolean isAccepted(@NotNull PsiElement element);

  void handleClick(@NotNull MouseEvent mouseEvent, @NotNull Editor editor, @NotNull PsiElement element);
}
