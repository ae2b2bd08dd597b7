// Stand-in for the host: a gutter mark of an element.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class LineMarkerInfo<T extends PsiElement> {
  private final T myElement;
  private final Icon myIcon;

  public LineMarkerInfo(@NotNull T element, @Nullable Icon icon) {
    myElement = element;
    myIcon = icon;
  }

  /**
   * The range, pass, tooltip provider, navigation handler and alignment are dropped here; the
   * platform's class keeps and uses them.
   */
  public LineMarkerInfo(@NotNull T element, @NotNull com.intellij.openapi.util.TextRange range, @Nullable Icon icon, int updatePass,
                        @Nullable com.intellij.util.Function<? super T, String> tooltipProvider,
                        @Nullable GutterIconNavigationHandler<T> navHandler,
                        @NotNull com.intellij.openapi.editor.markup.GutterIconRenderer.Alignment alignment) {
    this(element, icon);
  }

  public @NotNull T getElement() {
    return myElement;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }
}
