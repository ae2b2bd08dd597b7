// Stand-in for the host: a gutter mark that leads to related elements.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;

public class RelatedItemLineMarkerInfo<T extends PsiElement> extends LineMarkerInfo<T> {
  private final String myTooltip;
  private final NotNullLazyValue<? extends Collection<? extends PsiElement>> myTargets;

  public RelatedItemLineMarkerInfo(@NotNull T element, @Nullable Icon icon, @Nullable String tooltip,
                                   @NotNull NotNullLazyValue<? extends Collection<? extends PsiElement>> targets) {
    // Only the element and icon reach the base here, while the host's marker also gets the tooltip
    // and a click handler.
    super(element, icon);
    myTooltip = tooltip;
    myTargets = targets;
  }

  public @NotNull Collection<? extends PsiElement> getTargets() {
    return myTargets.getValue();
  }
}
