// Stand-in for the host: the popup asking whether to replace one occurrence or all of them (headless: no choice is made).
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class OccurrencesChooser<T> {
  public enum ReplaceChoice { NO, ALL }

  public static <T extends PsiElement> @NotNull OccurrencesChooser<T> simpleChooser(@NotNull Editor editor) {
    return new OccurrencesChooser<>();
  }

  public void showChooser(@NotNull T selectedOccurrence, @NotNull List<? extends T> allOccurrences, @NotNull Pass<ReplaceChoice> callback) {
  }
}
