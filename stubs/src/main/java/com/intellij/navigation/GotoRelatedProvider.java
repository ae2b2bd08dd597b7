// Stand-in for the host: supplies the targets of "go to related symbol" for an element (extension point gotoRelatedProvider).
package com.intellij.navigation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public abstract class GotoRelatedProvider {
  public @NotNull List<? extends GotoRelatedItem> getItems(@NotNull PsiElement context) {
    return Collections.emptyList();
  }

  public @NotNull List<? extends GotoRelatedItem> getItems(@NotNull com.intellij.openapi.actionSystem.DataContext context) {
    return Collections.emptyList();
  }
}
