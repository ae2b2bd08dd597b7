// Stand-in for the host: how an action shows: text, description, icon, enabled and visible.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class Presentation {
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public @Nullable String getText() {
    return myText;
  }

  public void setText(@Nullable String text) {
    myText = text;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }

  public void setDescription(@Nullable String description) {
    myDescription = description;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  /**
   * The icon is ignored here; the platform stores it.
   */
  public void setDisabledIcon(@Nullable Icon icon) {
  }

  /**
   * The mnemonic flag is ignored and the text kept as given; the platform strips the mnemonic
   * marker.
   */
  public void setText(@Nullable String text, boolean mayContainMnemonic) {
    setText(text);
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    myVisible = visible;
  }

  public void setEnabledAndVisible(boolean enabled) {
    myEnabled = enabled;
    myVisible = enabled;
  }

  /** No client properties are kept here. */
  public @Nullable Object getClientProperty(@NotNull String key) {
    return null;
  }
}
