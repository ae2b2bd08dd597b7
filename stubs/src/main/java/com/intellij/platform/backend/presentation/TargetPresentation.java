// Stand-in for the host: how a target is shown in lists and popups.
package com.intellij.platform.backend.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface TargetPresentation {
  @NotNull String getPresentableText();

  @Nullable Icon getIcon();

  @Nullable String getLocationText();

  static @NotNull TargetPresentationBuilder builder(@NotNull String presentableText) {
    return new TargetPresentationBuilder(presentableText, null, null);
  }
}
