// Stand-in for the host: builds a TargetPresentation (here only its text is kept).
package com.intellij.platform.backend.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class TargetPresentationBuilder {
  private final String myPresentableText;

  TargetPresentationBuilder(@NotNull String presentableText) {
    myPresentableText = presentableText;
  }

  /**
   * This stub drops the icon, location, container and color arguments; IntelliJ's builder carries
   * them into the built presentation.
   */
  public @NotNull TargetPresentationBuilder icon(@Nullable Icon icon) {
    return this;
  }

  public @NotNull TargetPresentationBuilder locationText(@Nullable String locationText) {
    return this;
  }

  public @NotNull TargetPresentationBuilder backgroundColor(@Nullable java.awt.Color color) {
    return this;
  }

  public @NotNull TargetPresentationBuilder containerText(@Nullable String containerText,
                                                          @Nullable com.intellij.openapi.editor.markup.TextAttributes attributes) {
    return this;
  }

  public @NotNull TargetPresentationBuilder locationText(@Nullable String locationText, @Nullable Icon icon) {
    return this;
  }

  public @NotNull TargetPresentation presentation() {
    return () -> myPresentableText;
  }
}
