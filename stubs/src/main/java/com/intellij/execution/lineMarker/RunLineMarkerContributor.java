// Stand-in for the host: gives the run marker (icon and actions) of an element in the editor's gutter.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class RunLineMarkerContributor {
  /** The tooltip of a test's run marker. */
  public static final Function<PsiElement, String> RUN_TEST_TOOLTIP_PROVIDER = element -> "Run Test";

  public abstract @Nullable Info getInfo(@NotNull PsiElement element);

  public static class Info {
    public final Icon icon;
    public final AnAction[] actions;
    public final @Nullable Function<? super PsiElement, String> tooltipProvider;

    public Info(Icon icon, AnAction @NotNull [] actions, @Nullable Function<? super PsiElement, String> tooltipProvider) {
      this.icon = icon;
      this.actions = actions;
      this.tooltipProvider = tooltipProvider;
    }
  }
}
