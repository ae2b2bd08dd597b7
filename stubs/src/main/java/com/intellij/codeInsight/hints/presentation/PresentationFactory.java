// Stand-in for the host: builds inlay presentations; here they keep only their text, and clicks are passed on.
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.Editor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PresentationFactory {
  public PresentationFactory(@NotNull Editor editor) {
  }

  public @NotNull InlayPresentation smallText(@NotNull String text) {
    return new Text(text, null);
  }

  public @NotNull InlayPresentation seq(InlayPresentation @NotNull ... presentations) {
    return new Text(Arrays.stream(presentations).map(String::valueOf).collect(Collectors.joining()), null);
  }

  public @NotNull InlayPresentation roundWithBackground(@NotNull InlayPresentation base) {
    return base;
  }

  /** The presentation reacts to a click (the stand-in editor never clicks it). */
  public @NotNull InlayPresentation referenceOnHover(@NotNull InlayPresentation base, @NotNull ClickListener clickListener) {
    return new Text(base.toString(), clickListener);
  }

  /** Prefix, then the collapsed or the expanded middle (as the presentation starts), then suffix. */
  public @NotNull InlayPresentation collapsible(@NotNull InlayPresentation prefix, @NotNull InlayPresentation collapsed,
                                                @NotNull kotlin.jvm.functions.Function0<? extends InlayPresentation> expanded,
                                                @NotNull InlayPresentation suffix, boolean startWithPlaceholder) {
    return seq(prefix, startWithPlaceholder ? collapsed : expanded.invoke(), suffix);
  }

  /** The presentation navigates to the element on a click (the stand-in editor never clicks it). */
  public @NotNull InlayPresentation psiSingleReference(@NotNull InlayPresentation base,
                                                       @NotNull kotlin.jvm.functions.Function0<? extends com.intellij.psi.PsiElement> resolve) {
    return base;
  }

  public interface ClickListener {
    void onClick(@Nullable MouseEvent event, @Nullable Point translated);
  }

  private record Text(@NotNull String text, @Nullable ClickListener clickListener) implements InlayPresentation {
    @Override
    public String toString() {
      return text;
    }
  }
}
