// Stand-in for the host: builds gutter marks that lead to target elements.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collection;

public class NavigationGutterIconBuilder<T> {
  private final Icon myIcon;
  private NotNullLazyValue<? extends Collection<? extends PsiElement>> myTargets;
  private String myTooltip;

  private NavigationGutterIconBuilder(@NotNull Icon icon) {
    myIcon = icon;
  }

  public static @NotNull NavigationGutterIconBuilder<PsiElement> create(@NotNull Icon icon) {
    return new NavigationGutterIconBuilder<>(icon);
  }

  public @NotNull NavigationGutterIconBuilder<T> setTargets(@NotNull NotNullLazyValue<? extends Collection<? extends PsiElement>> targets) {
    myTargets = targets;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setTargets(@NotNull Collection<? extends PsiElement> targets) {
    Collection<? extends PsiElement> copy = new ArrayList<>(targets);
    myTargets = new NotNullLazyValue<Collection<? extends PsiElement>>() {
      @Override
      protected @NotNull Collection<? extends PsiElement> compute() {
        return copy;
      }
    };
    return this;
  }

  /**
   * The title is ignored in this stub, while the real builder keeps it as the title of the popup
   * listing several targets.
   */
  public @NotNull NavigationGutterIconBuilder<T> setPopupTitle(@NotNull String title) {
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setTooltipText(@NotNull String tooltip) {
    myTooltip = tooltip;
    return this;
  }

  public @NotNull RelatedItemLineMarkerInfo<PsiElement> createLineMarkerInfo(@NotNull PsiElement element) {
    return new RelatedItemLineMarkerInfo<>(element, myIcon, myTooltip, myTargets);
  }
}
