/*
 * Holds a text, a location and an icon, all given at construction and any of them null, and hands
 * them back unchanged; every field is final, so a presentation never changes after it is built.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.navigation.ItemPresentation;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/** A fixed presentation: the text, location and icon it is made with. */
public class SimpleItemPresentation implements ItemPresentation {
  private final String myPresentableText;
  private final String myLocationString;
  private final Icon myIcon;

  public SimpleItemPresentation(@Nullable String presentableText, @Nullable String locationString, @Nullable Icon icon) {
    myPresentableText = presentableText;
    myLocationString = locationString;
    myIcon = icon;
  }

  @Override
  public @Nullable String getPresentableText() {
    return myPresentableText;
  }

  @Override
  public @Nullable String getLocationString() {
    return myLocationString;
  }

  @Override
  public @Nullable Icon getIcon(boolean unused) {
    // The boolean argument is ignored, and one icon serves every call.
    return myIcon;
  }
}
