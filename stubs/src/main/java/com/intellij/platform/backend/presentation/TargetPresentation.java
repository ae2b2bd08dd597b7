// Stand-in for the host: how a target is shown in lists and popups.
package com.intellij.platform.backend.presentation;

import org.jetbrains.annotations.NotNull;

public interface TargetPresentation {
  @NotNull String getPresentableText();

  static @NotNull TargetPresentationBuilder builder(@NotNull String presentableText) {
    return new TargetPresentationBuilder(presentableText);
  }
}
