// Stand-in for the host: the popup that lets the user pick the target of an introduce refactoring (headless: no pick is made).
package com.intellij.refactoring;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class IntroduceTargetChooser {
  private IntroduceTargetChooser() {
  }

  public static <T extends PsiElement> void showChooser(@NotNull Editor editor, @NotNull List<T> expressions, @NotNull Pass<T> callback,
                                                        @NotNull Function<? super T, String> renderer) {
  }
}
