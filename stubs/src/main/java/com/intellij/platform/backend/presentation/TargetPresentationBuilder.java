// Stand-in for the host: builds a TargetPresentation.
package com.intellij.platform.backend.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class TargetPresentationBuilder {
  private final String myPresentableText;
  private final Icon myIcon;
  private final String myLocationText;

  TargetPresentationBuilder(@NotNull String presentableText, @Nullable Icon icon, @Nullable String locationText) {
    myPresentableText = presentableText;
    myIcon = icon;
    myLocationText = locationText;
  }

  public @NotNull TargetPresentationBuilder icon(@Nullable Icon icon) {
    return new TargetPresentationBuilder(myPresentableText, icon, myLocationText);
  }

  public @NotNull TargetPresentationBuilder locationText(@Nullable String locationText) {
    return new TargetPresentationBuilder(myPresentableText, myIcon, locationText);
  }

  public @NotNull TargetPresentation presentation() {
    return new TargetPresentation() {
      @Override
      public @NotNull String getPresentableText() {
        return myPresentableText;
      }

      @Override
      public @Nullable Icon getIcon() {
        return myIcon;
      }

      @Override
      public @Nullable String getLocationText() {
        return myLocationText;
      }
    };
  }
}
