// Stand-in for the host: puts gutter marks leading to related elements on the elements of a file.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;
import java.util.List;

public abstract class RelatedItemLineMarkerProvider {
  public @Nullable LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    return null;
  }

  public void collectNavigationMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<? super RelatedItemLineMarkerInfo> result,
                                       boolean forNavigation) {
    for (PsiElement element : elements) collectNavigationMarkers(element, result);
  }

  protected void collectNavigationMarkers(@NotNull PsiElement element, @NotNull Collection<? super RelatedItemLineMarkerInfo> result) {
  }

  public @Nullable String getName() {
    return null;
  }

  public @NotNull String getId() {
    return getClass().getName();
  }

  public @Nullable Icon getIcon() {
    return null;
  }
}
