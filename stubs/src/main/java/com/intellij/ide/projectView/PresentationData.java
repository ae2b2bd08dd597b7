// Stand-in for the host: how a tree node shows: icon, text fragments and tooltip.
package com.intellij.ide.projectView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a node's icon, texts, tooltip and location; addText puts each fragment and its attributes
 * into two parallel lists, which clear() empties together.
 */
public class PresentationData {
  private Icon myIcon;
  private String myPresentableText;
  private String myTooltip;
  private String myLocationString;
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  public void clear() {
    myIcon = null;
    myPresentableText = null;
    myTooltip = null;
    myFragments.clear();
    myAttributes.clear();
  }

  public @Nullable Icon getIcon(boolean open) {
    return myIcon;
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  public @Nullable String getPresentableText() {
    return myPresentableText;
  }

  public void setPresentableText(@Nullable String text) {
    myPresentableText = text;
  }

  public void addText(@NotNull String text, @NotNull SimpleTextAttributes attributes) {
    myFragments.add(text);
    myAttributes.add(attributes);
  }

  /** The text fragments added, in order. */
  public @NotNull List<String> getFragments() {
    return myFragments;
  }

  public @NotNull List<SimpleTextAttributes> getFragmentAttributes() {
    return myAttributes;
  }

  public @Nullable String getTooltip() {
    return myTooltip;
  }

  public void setTooltip(@Nullable String tooltip) {
    myTooltip = tooltip;
  }

  public @Nullable String getLocationString() {
    return myLocationString;
  }

  public void setLocationString(@Nullable String locationString) {
    myLocationString = locationString;
  }
}
