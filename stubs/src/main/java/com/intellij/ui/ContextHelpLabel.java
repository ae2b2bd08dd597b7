// Stand-in for the host: a small help icon whose tooltip explains a setting and may hold a link.
package com.intellij.ui;

import com.intellij.ui.components.JBLabel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextHelpLabel extends JBLabel {
  private final Runnable myLinkAction;

  private ContextHelpLabel(@Nullable String title, @NotNull String description, @Nullable Runnable linkAction) {
    setToolTipText(title != null ? title + ": " + description : description);
    myLinkAction = linkAction;
  }

  /** The help label whose tooltip ends with a link; following it runs the action. */
  public static @NotNull ContextHelpLabel createWithLink(@Nullable String title, @NotNull String description,
                                                         @NotNull String linkText, @NotNull Runnable linkAction) {
    return new ContextHelpLabel(title, description + " " + linkText, linkAction);
  }

  public @Nullable Runnable getLinkAction() {
    return myLinkAction;
  }
}
