// Stand-in for the host: what one completion item shows in the list (text, icon, type and tail texts).
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class LookupElementPresentation {
  private Icon myIcon;
  private String myItemText;
  private boolean myItemTextBold;
  private String myTypeText;
  private String myTailText;
  private boolean myStrikeout;

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  public void setItemText(@Nullable String text) {
    myItemText = text;
  }

  public @Nullable String getItemText() {
    return myItemText;
  }

  public void setItemTextBold(boolean bold) {
    myItemTextBold = bold;
  }

  public boolean isItemTextBold() {
    return myItemTextBold;
  }

  public void setTypeText(@Nullable String text) {
    myTypeText = text;
  }

  public @Nullable String getTypeText() {
    return myTypeText;
  }

  public void setTailText(@Nullable String text) {
    myTailText = text;
  }

  public void setTailText(@Nullable String text, boolean grayed) {
    myTailText = text;
  }

  public @Nullable String getTailText() {
    return myTailText;
  }

  public void setStrikeout(boolean strikeout) {
    myStrikeout = strikeout;
  }

  public boolean isStrikeout() {
    return myStrikeout;
  }

  /** Whether the item is drawn in a real list (the stand-in host draws none). */
  public boolean isReal() {
    return false;
  }
}
